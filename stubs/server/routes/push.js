// Stand-in for the app's server: the driver's push token, sent by MyFirebaseMessagingService.
'use strict';

module.exports = function (srv) {
  srv.post('/api/driver/fcm-token', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const token = String(req.body.token || '');
    if (!token) return srv.json(res, 400, { success: false, message: 'token is needed.' });
    d.fcmToken = token;
    d.fcmTokenAt = srv.iso(Date.now());
    srv.json(res, 200, { success: true });
  });
};
