// Stand-in for the app's server: the driver's duty, profile, position, verification state,
// trips, analytics, per-km rate, account deletion, push-token clearing, diagnostics, app version.
'use strict';

module.exports = function (srv) {
  const st = () => srv.state();
  const verified = d => ((d.selfieVerification || {}).status === 'APPROVED') && ((d.plateVerification || {}).status === 'APPROVED');
  const passRunning = d => !!d.dutyPassExpiry && Date.parse(d.dutyPassExpiry) > Date.now();
  const num = v => (v == null || v === '' || isNaN(Number(v)) ? null : Number(v));

  srv.post('/api/driver/duty-status', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const b = req.body, on = b.isOnline === true || b.isOnline === 'true';
    if (on) {
      if (d.status !== 'APPROVED') return srv.json(res, 403, { success: false, message: 'Your account is not approved yet. Please wait for the admin.' });
      if (!verified(d)) return srv.json(res, 403, { success: false, requireVerification: true, message: 'Verification needed before you can go online.' });
      if (!passRunning(d)) return srv.json(res, 402, { success: false, requireRecharge: true, message: 'Your duty pass has ended. Recharge to go online.' });
    } else if (srv.rideOf(d.driverId)) {
      return srv.json(res, 409, { success: false, message: 'A ride is going on. You cannot go offline now.' });
    }
    d.isOnline = on;
    d.dutyStatus = on ? 'AVAILABLE' : 'OFFLINE';
    d.dutyChangedAt = srv.iso(Date.now());
    const lat = num(b.lat), lng = num(b.lng);
    if (lat != null && lng != null) d.location = { lat, lng, at: srv.iso(Date.now()) };
    srv.json(res, 200, { success: true, isOnline: d.isOnline, status: d.dutyStatus, dutyPassExpiry: d.dutyPassExpiry });
  });

  srv.get('/api/driver/profile', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    srv.json(res, 200, { success: true, driver: srv.publicDriver(d) });
  });

  srv.get('/api/driver/verification-status/:id', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const ok = d.status === 'APPROVED' && verified(d);
    srv.json(res, 200, { success: true, canGoOnline: ok, status: d.status,
      selfieVerification: d.selfieVerification || { status: 'NONE' }, plateVerification: d.plateVerification || { status: 'NONE' },
      message: ok ? '' : d.status !== 'APPROVED' ? 'Your account is waiting for the admin.' : 'Verification needed before you can go online.' });
  });

  srv.post('/api/driver/update-location', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const lat = num(req.body.latitude), lng = num(req.body.longitude);
    if (lat == null || lng == null) return srv.json(res, 400, { success: false, message: 'latitude and longitude are needed.' });
    d.location = { lat, lng, at: srv.iso(Date.now()) };
    srv.json(res, 200, { success: true });
  });

  srv.post('/api/driver/fcm-token/clear', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    d.fcmToken = '';
    srv.json(res, 200, { success: true });
  });

  srv.post('/api/driver/fcm-diag', (req, res) => {
    const b = req.body;
    st().diag.push({ driverId: String(b.driverId || ''), step: String(b.step || ''), detail: String(b.detail || ''), app: String(b.app || ''), at: srv.iso(Date.now()) });
    if (st().diag.length > 200) st().diag.splice(0, st().diag.length - 200);
    srv.json(res, 200, { success: true });
  });

  srv.get('/api/app-version', (req, res) => {
    const a = st().appVersion || {};
    const v = Number(req.query.v || 0), latest = Number(a.latestCode || 0), min = Number(a.minCode || 0);
    srv.json(res, 200, { success: true, latestCode: latest, latestName: a.latestName || '', updateUrl: a.updateUrl || '',
      updateAvailable: v < latest, forceUpdate: v < min, message: v < min ? (a.message || '') : '' });
  });

  srv.get('/api/driver/trip-history', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const trips = st().rides.filter(r => r.driverId === d.driverId && (r.status === 'COMPLETED' || r.status === 'CANCELLED'))
      .sort((a, b) => b.createdAt - a.createdAt).slice(0, 50)
      .map(r => ({ rideId: r.rideId, status: r.status, totalFare: r.fare, finalFare: r.finalFare != null ? r.finalFare : r.fare,
        createdAt: srv.iso(r.createdAt), pickupName: r.pickup.address, dropName: r.drop.address, cancelReason: r.cancelReason || '' }));
    srv.json(res, 200, { success: true, trips });
  });

  srv.get('/api/analytics/driver/:id', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    srv.json(res, 200, { success: true, analytics: Object.assign({ acceptCount: 0, declineCount: 0, cancelAfterAcceptCount: 0 }, d.analytics) });
  });

  srv.post('/api/driver/request-custom-rate', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const cab = String(d.cabType || 'HATCHBACK').toUpperCase();
    const lim = (st().config.rateLimits || {})[cab] || (st().config.rateLimits || {}).HATCHBACK || [9, 20];
    const rate = num(req.body.requestedRate);
    if (rate == null || rate < lim[0] || rate > lim[1])
      return srv.json(res, 400, { success: false, message: 'Allowed for ' + cab + ': ₹' + lim[0] + ' to ₹' + lim[1] + ' per km' });
    d.customRatePerKm = rate; d.rateStatus = 'ACTIVE'; d.rateChangedAt = srv.iso(Date.now());
    srv.json(res, 200, { success: true, customRatePerKm: rate, rateStatus: d.rateStatus });
  });

  srv.post('/api/driver/delete-account', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    if (srv.rideOf(d.driverId)) return srv.json(res, 409, { success: false, message: 'You cannot delete the account during a ride.' });
    if (Number(d.govtTaxWalletBalance || 0) > 0)
      return srv.json(res, 409, { success: false, message: 'Your tax wallet still has ₹' + d.govtTaxWalletBalance + '. Use it up or ask support before deleting.' });
    st().drivers.splice(st().drivers.indexOf(d), 1);
    st().sessions.filter(s => s.driverId === d.driverId).forEach(s => { s.ended = true; });
    (st().deletedDrivers = st().deletedDrivers || []).push({ driverId: d.driverId, phone: d.phone, at: srv.iso(Date.now()) });
    srv.json(res, 200, { success: true, message: 'Your account was deleted.' });
  });
};
