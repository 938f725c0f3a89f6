// Stand-in for the app's server: the driver's message thread with support, kept per driver in the
// state (state.support[driverId], oldest first). Support's replies are entries with from "support".
'use strict';

module.exports = function (srv) {
  const thread = d => {
    const all = srv.state().support = srv.state().support || {};
    return all[d.driverId] = all[d.driverId] || [];
  };

  srv.get('/api/driver/support/messages', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    srv.json(res, 200, { success: true, messages: thread(d) });
  });

  srv.post('/api/driver/support/messages', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const text = String(req.body.text || '').trim();
    if (!text) return srv.json(res, 400, { success: false, message: 'Message cannot be empty.' });
    const m = { id: srv.id('msg'), from: 'driver', text, createdAt: srv.iso(Date.now()) };
    thread(d).push(m);
    srv.json(res, 201, { success: true, data: m });
  });
};
