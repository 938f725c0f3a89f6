// Stand-in for the app's server: test control under /sim/ (reload the state, read the state).
// The outside world's other /sim/ endpoints live with their topic: /sim/sms, /sim/owner and
// /sim/end-session in auth.js; /sim/ride, /sim/ride/cancel and /sim/push in offers.js.
'use strict';

module.exports = function (srv) {
  // Body: {} (the data file the server started with), {dataFile: "path"} (absolute, or relative
  // to the repository) or {data: {...}} (the data itself).
  srv.post('/sim/reset', (req, res) => {
    const b = req.body || {};
    try {
      if (b.data) srv.load(b.data); else srv.loadFile(b.dataFile || srv.DEFAULT_DATA);
    } catch (e) { return srv.json(res, 400, { success: false, message: 'Could not load: ' + e.message }); }
    srv.json(res, 200, { success: true, drivers: srv.state().drivers.map(d => d.driverId) });
  });

  srv.get('/sim/state', (req, res) => srv.json(res, 200, srv.state()));

  // A test's shortcut past the SMS login: a new session for {driverId}, as /api/driver/login gives.
  srv.post('/sim/login', (req, res) => {
    const d = srv.driverById(req.body.driverId);
    if (!d) return srv.json(res, 404, { success: false, message: 'No such driver.' });
    const s = srv.newSession(d);
    srv.json(res, 200, { success: true, driver: srv.publicDriver(d), token: s.token, sessionId: s.sessionId });
  });
};
