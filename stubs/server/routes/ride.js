// Stand-in for the app's server: the driver's side of a running ride, after accept-bg (offers.js):
// its details, arrived at pickup, start with the rider's OTP, complete, payment received and the
// driver's cancel. Each step keeps the ride record that trip-history, analytics and the profile's
// computed rideStatus (driver.js, server.js) read: status ACCEPTED -> ARRIVED -> STARTED ->
// COMPLETED (then paymentReceived), or CANCELLED by the driver before the trip starts.
'use strict';

module.exports = function (srv) {
  const st = () => srv.state();
  const verified = d => ((d.selfieVerification || {}).status === 'APPROVED') && ((d.plateVerification || {}).status === 'APPROVED');
  const passRunning = d => !!d.dutyPassExpiry && Date.parse(d.dutyPassExpiry) > Date.now();
  const now = () => srv.iso(Date.now());

  // The driver of the request and their ride named by rideId (query or body); answers the error itself.
  function mine(req, res) {
    const d = srv.need(req, res); if (!d) return null;
    const id = (req.body || {}).rideId || req.query.rideId;
    const r = st().rides.find(x => x.rideId === id && x.driverId === d.driverId);
    if (!r) { srv.json(res, 404, { success: false, message: 'No such ride.' }); return null; }
    return { d, r };
  }
  // The step is allowed only from status `from`; a repeat of a step already done answers success.
  function step(res, r, from, to) {
    if (r.status === to) { srv.json(res, 200, { success: true, ride: view(r) }); return false; }
    if (!from.includes(r.status)) { srv.json(res, 409, { success: false, message: 'The ride is ' + r.status + '.', ride: view(r) }); return false; }
    return true;
  }
  const view = r => Object.assign(srv.rideView(r), {
    arrivedAt: r.arrivedAt, startedAt: r.startedAt, completedAt: r.completedAt, paymentReceived: !!r.paymentReceived,
    cancelledBy: r.cancelledBy, cancelReason: r.cancelReason,
  });

  srv.get('/api/ride/details', (req, res) => {
    const m = mine(req, res); if (!m) return;
    srv.json(res, 200, { success: true, ride: view(m.r) });
  });

  srv.post('/api/ride/arrived', (req, res) => {
    const m = mine(req, res); if (!m || !step(res, m.r, ['ACCEPTED'], 'ARRIVED')) return;
    m.r.status = 'ARRIVED'; m.r.arrivedAt = now();
    srv.json(res, 200, { success: true, ride: view(m.r) });
  });

  srv.post('/api/ride/start', (req, res) => {
    const m = mine(req, res); if (!m || !step(res, m.r, ['ARRIVED'], 'STARTED')) return;
    if (String(req.body.otp || '') !== String(m.r.otp)) return srv.json(res, 400, { success: false, message: 'Invalid OTP' });
    m.r.status = 'STARTED'; m.r.startedAt = now();
    srv.json(res, 200, { success: true, ride: view(m.r) });
  });

  // The trip ends: it counts in the driver's rides and earnings; the driver takes no offers until
  // the fare is collected.
  srv.post('/api/ride/complete', (req, res) => {
    const m = mine(req, res); if (!m || !step(res, m.r, ['STARTED'], 'COMPLETED')) return;
    const { d, r } = m;
    r.status = 'COMPLETED'; r.completedAt = now(); r.finalFare = r.fare; r.paymentReceived = false;
    d.totalRides = (d.totalRides || 0) + 1; d.totalEarnings = (d.totalEarnings || 0) + r.finalFare;
    d.isOnline = false; d.dutyStatus = 'OFFLINE';
    srv.json(res, 200, { success: true, ride: view(r) });
  });

  // The fare is collected: the driver is online again, if the rules for going online still hold.
  srv.post('/api/ride/payment-received', (req, res) => {
    const m = mine(req, res); if (!m) return;
    const { d, r } = m;
    if (r.status !== 'COMPLETED') return srv.json(res, 409, { success: false, message: 'The ride is ' + r.status + '.', ride: view(r) });
    if (!r.paymentReceived) {
      r.paymentReceived = true; r.paidAt = now();
      d.isOnline = d.status === 'APPROVED' && verified(d) && passRunning(d);
      d.dutyStatus = d.isOnline ? 'AVAILABLE' : 'OFFLINE'; d.dutyChangedAt = now();
    }
    srv.json(res, 200, { success: true, isOnline: !!d.isOnline, ride: view(r),
      message: d.isOnline ? 'Fare collected. You are online.' : 'Fare collected. Go online again from the home screen.' });
  });

  // The driver cancels before the trip starts, with a reason; it counts as a cancel after accept.
  srv.post('/api/ride/cancel', (req, res) => {
    const m = mine(req, res); if (!m || !step(res, m.r, ['ACCEPTED', 'ARRIVED'], 'CANCELLED')) return;
    const { d, r } = m, reason = String(req.body.reason || '').trim();
    if (!reason) return srv.json(res, 400, { success: false, message: 'Choose a reason.' });
    r.status = 'CANCELLED'; r.cancelledBy = 'DRIVER'; r.cancelReason = reason; r.cancelledAt = now();
    d.analytics = d.analytics || {}; d.analytics.cancelAfterAcceptCount = (d.analytics.cancelAfterAcceptCount || 0) + 1;
    srv.json(res, 200, { success: true, ride: view(r) });
  });
};
