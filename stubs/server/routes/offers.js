// Stand-in for the app's server: the dispatch socket (driver registration), ride offers, accept /
// decline, the driver's running ride, demand zones, and the outside world's rider and admin side
// under /sim/ (a rider books or cancels, an admin pushes to a driver).
// Adds srv.rideView(ride) (the ride as the driver's screens read it) and srv.offerFor(ride, driver).
'use strict';

module.exports = function (srv) {
  const st = () => srv.state();
  const io = srv.io;
  const registered = new Map();   // driverId -> socket id of its last driver:register
  const round1 = x => Math.round(x * 10) / 10;
  const ms = v => (typeof v === 'number' ? v : Date.parse(v) || Date.now());
  const expired = r => r.status === 'OFFERED' && Date.now() > r.expiresAt;

  srv.onReset(s => {
    registered.clear();
    io.disconnectSockets(true);
    for (const r of s.rides) {
      r.createdAt = ms(r.createdAt);
      r.expiresAt = r.expiresAt ? ms(r.expiresAt) : r.createdAt + 20000;
      for (const k of ['offeredTo', 'declinedBy', 'acks']) if (!Array.isArray(r[k])) r[k] = [];
    }
  });

  // The driver a socket speaks for: its handshake token's driver, and only if it names the same id.
  function sockDriver(sock, p) {
    const t = String((sock.handshake.query || {}).token || '');
    const s = t && st().sessions.find(x => x.token === t && !x.ended);
    const d = s && srv.driverById(s.driverId);
    return d && (!p || !p.driverId || p.driverId === d.driverId) ? d : null;
  }
  const setLoc = (d, lat, lng) => {
    lat = Number(lat); lng = Number(lng);
    if (Number.isFinite(lat) && Number.isFinite(lng)) d.location = { lat, lng, at: srv.iso(Date.now()) };
  };

  io.on('connection', sock => {
    sock.on('driver:join_private_room', p => { const d = sockDriver(sock, p); if (d) sock.join('driver:' + d.driverId); });
    sock.on('driver:ping_alive', p => {
      const d = sockDriver(sock, p); if (!d) return;
      d.lastSeenAt = srv.iso(Date.now()); setLoc(d, p.lat, p.lng);
    });
    sock.on('driver:register', p => {
      const d = sockDriver(sock, p); if (!d) return;
      sock.join('driver:' + d.driverId);
      registered.set(d.driverId, sock.id);
      d.lastSeenAt = srv.iso(Date.now());
      if (p.location) setLoc(d, p.location.lat, p.location.lng);
    });
    sock.on('offer:received_ack', p => {
      const r = st().rides.find(x => x.rideId === (p && p.rideId));
      if (r) r.acks.push({ driverId: String(p.driverId || ''), at: srv.iso(Date.now()) });
    });
    sock.on('disconnect', () => { for (const [k, v] of registered) if (v === sock.id) registered.delete(k); });
  });

  const isRegistered = id => registered.has(id) && io.sockets.sockets.has(registered.get(id));
  const place = p => ({ text: p.address, address: p.address, lat: p.lat, lng: p.lng });

  srv.rideView = r => ({
    rideId: r.rideId, status: r.status, cabType: r.cabType, riderName: r.riderName, riderPhone: r.riderPhone,
    pickup: place(r.pickup), drop: place(r.drop), pickupName: r.pickup.address, dropName: r.drop.address,
    fare: r.fare, totalFare: r.fare, finalFare: r.finalFare, fareBreakdown: r.fareBreakdown, tripKm: r.tripKm,
    riderChecks: r.riderChecks, createdAt: r.createdAt, acceptedAt: r.acceptedAt, driverId: r.driverId || '',
  });

  srv.offerFor = (r, d) => ({
    rideId: r.rideId, targetDriverId: d.driverId, cabType: r.cabType, riderName: r.riderName, riderBadge: r.riderBadge || '',
    pickup: place(r.pickup), pickupName: r.pickup.address, stops: [place(r.drop)], drop: { lat: r.drop.lat, lng: r.drop.lng },
    dropName: r.drop.address, totalFare: r.fare, estimatedFare: r.fare, fareBreakdown: r.fareBreakdown,
    totalDistanceKm: r.tripKm, pickupKm: d.location ? round1(srv.km(d.location, r.pickup)) : 0,
    riderChecks: r.riderChecks, createdAt: r.createdAt,
  });

  // Outside world: a rider books a ride; every online, registered, free driver (of the cab type,
  // or only body.driverId) gets ride:new_offer.
  srv.post('/sim/ride', (req, res) => {
    const b = req.body, places = st().places;
    const pt = (x, i) => (x && x.lat != null ? { address: x.address || x.name || 'Pinned point', lat: Number(x.lat), lng: Number(x.lng) }
      : places[i] ? { address: places[i].display_name.split(',').slice(0, 2).join(','), lat: Number(places[i].lat), lng: Number(places[i].lon) } : null);
    const pickup = pt(b.pickup, 0), drop = pt(b.drop, 1);
    if (!pickup || !drop) return srv.json(res, 400, { success: false, message: 'pickup and drop are needed.' });
    const cabType = String(b.cabType || '').toUpperCase();
    const tripKm = round1(srv.km(pickup, drop) * 1.3);
    const rate = (st().config.fareRates || {})[cabType || 'HATCHBACK'] || 16;
    const tripFare = b.fare != null ? Number(b.fare) : Math.max(st().config.minFare || 50, Math.round(tripKm * rate));
    const now = Date.now(), createdAt = b.createdAt != null ? Number(b.createdAt) : now;
    const r = {
      rideId: srv.id('ride'), status: 'OFFERED', riderName: b.riderName || 'Rider', riderPhone: String(b.riderPhone || '9000000001'),
      riderBadge: b.riderBadge || '', riderChecks: Array.isArray(b.riderChecks) ? b.riderChecks : [],
      pickup, drop, cabType, tripKm, fare: tripFare, fareBreakdown: { tripFare, pickupFare: 0 },
      otp: srv.digits(4), createdAt, expiresAt: now + 1000 * Number(b.ttlSec || st().config.offerSeconds || 20),
      offeredTo: [], declinedBy: [], acks: [], driverId: '',
    };
    const targets = st().drivers.filter(d => d.isOnline && d.status === 'APPROVED' && isRegistered(d.driverId) && !srv.rideOf(d.driverId)
      && (!b.driverId || d.driverId === b.driverId) && (!cabType || String(d.cabType).toUpperCase() === cabType));
    st().rides.push(r);
    for (const d of targets) { r.offeredTo.push(d.driverId); srv.toDriver(d.driverId, 'ride:new_offer', srv.offerFor(r, d)); }
    srv.json(res, 200, { success: true, rideId: r.rideId, offeredTo: r.offeredTo, otp: r.otp, ride: srv.rideView(r) });
  });

  // Outside world: the rider cancels.
  srv.post('/sim/ride/cancel', (req, res) => {
    const r = st().rides.find(x => x.rideId === req.body.rideId);
    if (!r) return srv.json(res, 404, { success: false, message: 'No such ride.' });
    if (r.status === 'COMPLETED' || r.status === 'CANCELLED') return srv.json(res, 409, { success: false, message: 'The ride is already ' + r.status + '.' });
    const wasOffered = r.status === 'OFFERED';
    r.status = 'CANCELLED'; r.cancelledBy = 'RIDER'; r.cancelReason = req.body.reason || 'Rider cancelled'; r.cancelledAt = srv.iso(Date.now());
    if (wasOffered) r.offeredTo.forEach(id => srv.toDriver(id, 'ride:cancelled', { rideId: r.rideId, reason: r.cancelReason }));
    else srv.toDriver(r.driverId, 'ride:cancelled_by_rider_active', { rideId: r.rideId, reason: r.cancelReason });
    srv.json(res, 200, { success: true, ride: srv.rideView(r) });
  });

  // Outside world: an admin-side push to a driver: event force_logout | duty_error | force_offline.
  srv.post('/sim/push', async (req, res) => {
    const b = req.body, d = srv.driverById(b.driverId);
    if (!d) return srv.json(res, 404, { success: false, message: 'No such driver.' });
    const ev = { force_logout: 'driver:force_logout', duty_error: 'driver:duty_error', force_offline: 'force-duty-offline' }[b.event];
    if (!ev) return srv.json(res, 400, { success: false, message: 'event must be force_logout, duty_error or force_offline.' });
    if (b.event !== 'force_logout') { d.isOnline = false; d.dutyStatus = 'OFFLINE'; }
    const n = (await io.in('driver:' + d.driverId).fetchSockets()).length;
    srv.toDriver(d.driverId, ev, { driverId: d.driverId, message: b.message || '' });
    srv.json(res, 200, { success: true, event: ev, sockets: n });
  });

  srv.get('/api/driver/current-pending-offer', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const r = st().rides.filter(x => x.status === 'OFFERED' && !expired(x) && x.offeredTo.includes(d.driverId) && !x.declinedBy.includes(d.driverId))
      .sort((a, b) => b.createdAt - a.createdAt)[0];
    srv.json(res, 200, { success: true, offer: r ? srv.offerFor(r, d) : null });
  });

  srv.get('/api/driver/active-ride', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const r = srv.rideOf(d.driverId);
    srv.json(res, 200, { success: true, hasActiveRide: !!r, ride: r ? srv.rideView(r) : null });
  });

  srv.post('/api/ride/accept-bg', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const r = st().rides.find(x => x.rideId === req.body.rideId);
    const no = (code, message) => srv.json(res, code, { success: false, message });
    if (!r) return no(404, 'This ride is not available now.');
    if (r.status === 'CANCELLED') return no(409, 'The rider cancelled this ride.');
    if (r.status !== 'OFFERED') return no(409, r.driverId === d.driverId ? 'You already accepted this ride.' : 'Another driver took this ride.');
    if (expired(r)) return no(410, 'This ride request has expired.');
    if (!r.offeredTo.includes(d.driverId) || r.declinedBy.includes(d.driverId)) return no(403, 'This ride was not offered to you.');
    if (srv.rideOf(d.driverId)) return no(409, 'Finish your current ride first.');
    r.status = 'ACCEPTED'; r.driverId = d.driverId; r.acceptedAt = Date.now();
    r.driverData = Object.assign({}, req.body.driverData || {}, { driverId: d.driverId, name: d.name, vehicleNo: d.vehicleNo, phone: d.phone });
    d.analytics = d.analytics || {}; d.analytics.acceptCount = (d.analytics.acceptCount || 0) + 1;
    r.offeredTo.filter(id => id !== d.driverId).forEach(id => srv.toDriver(id, 'ride:taken', { rideId: r.rideId }));
    srv.json(res, 200, { success: true, message: 'Ride accepted.', ride: srv.rideView(r) });
  });

  srv.post('/api/ride/decline', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const r = st().rides.find(x => x.rideId === req.body.rideId);
    if (!r) return srv.json(res, 404, { success: false, message: 'No such ride.' });
    if (r.offeredTo.includes(d.driverId) && !r.declinedBy.includes(d.driverId) && r.driverId !== d.driverId) {
      r.declinedBy.push(d.driverId);
      d.analytics = d.analytics || {}; d.analytics.declineCount = (d.analytics.declineCount || 0) + 1;
      srv.toDriver(d.driverId, 'ride:declined_targeted', { rideId: r.rideId });
    }
    srv.json(res, 200, { success: true });
  });

  srv.get('/api/driver/demand-zones', (req, res) => {
    const here = req.query.lat != null && req.query.lng != null ? { lat: Number(req.query.lat), lng: Number(req.query.lng) } : null;
    const near = p => !here || srv.km(here, p) <= (st().config.demandRadiusKm || 25);
    const points = [];
    for (const r of st().rides) if (r.status === 'OFFERED' && !expired(r) && near(r.pickup)) points.push({ lat: r.pickup.lat, lng: r.pickup.lng, w: 3 });
    for (const s of st().demandSpots) if (near(s)) points.push({ lat: s.lat, lng: s.lng, w: s.w || 1 });
    const zones = st().demandSpots.filter(near).map(s => ({ lat: s.lat, lng: s.lng, requests: s.w || 1, label: s.label || '' }));
    srv.json(res, 200, { success: true, points, zones });
  });
};
