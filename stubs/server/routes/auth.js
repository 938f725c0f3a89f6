// Stand-in for the app's server: phone check by SMS, login (with owner approval), fast signup,
// session validity.
'use strict';
const crypto = require('crypto');

module.exports = function (srv) {
  const st = () => srv.state();
  const ten = p => String(p || '').replace(/[^0-9]/g, '').slice(-10);
  const byPhone = p => st().drivers.find(d => ten(d.phone) === ten(p));
  const CHECK_MS = 10 * 60 * 1000, WAIT_MS = 5 * 60 * 1000;

  function expire(c) {
    if (c.status === 'PENDING' && Date.now() > c.expiresAt) c.status = 'EXPIRED';
    return c;
  }
  // A refusal of the number for this purpose, or null when it may go on.
  function refusal(phone, purpose) {
    if (purpose === 'signup' && byPhone(phone)) return [409, { success: false, code: 'PHONE_ALREADY_REGISTERED', message: 'This number is already registered. Please log in.' }];
    if (purpose === 'login' && !byPhone(phone)) return [404, { success: false, code: 'PHONE_NOT_REGISTERED', message: 'This number is not registered. Please sign up.' }];
    return null;
  }
  // The verified check a phone token stands for.
  const checkByToken = (t, phone) => st().phoneChecks.find(c => t && c.verifiedToken === t && c.status === 'VERIFIED' && c.phone === ten(phone));

  srv.get('/api/phone-verify/available', (req, res) => {
    const phone = ten(req.query.phone);
    if (phone.length !== 10) return srv.json(res, 400, { success: false, message: 'Enter a correct 10 digit mobile number.' });
    const r = refusal(phone, req.query.purpose);
    if (r) return srv.json(res, r[0], r[1]);
    srv.json(res, 200, { success: true, available: true });
  });

  srv.post('/api/phone-verify/start', (req, res) => {
    const { phone, kind = 'driver', purpose = 'login' } = req.body;
    if (!/^[0-9]{10}$/.test(String(phone || ''))) return srv.json(res, 400, { success: false, message: 'Enter a correct 10 digit mobile number.' });
    const r = refusal(phone, purpose);
    if (r) return srv.json(res, r[0], r[1]);
    const code = Array.from(crypto.randomBytes(6), b => 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789'[b % 32]).join('');
    const now = Date.now();
    const c = { sessionId: srv.id('pv'), phone, kind, purpose, code, status: 'PENDING', createdAt: now, expiresAt: now + CHECK_MS, verifiedToken: '' };
    st().phoneChecks.push(c);
    srv.json(res, 200, { success: true, sessionId: c.sessionId, gatewayNumber: String(st().config.smsGateway || '9000000067'),
      smsText: '67CABS ' + code, expiresInSec: CHECK_MS / 1000 });
  });

  srv.get('/api/phone-verify/status/:sid', (req, res) => {
    const c = st().phoneChecks.find(x => x.sessionId === req.params.sid);
    if (!c) return srv.json(res, 404, { success: false, status: 'EXPIRED', message: 'No such check.' });
    expire(c);
    srv.json(res, 200, c.status === 'VERIFIED' ? { success: true, status: 'VERIFIED', verifiedToken: c.verifiedToken } : { success: true, status: c.status });
  });

  // Outside world: an SMS reaches the gateway.
  srv.post('/sim/sms', (req, res) => {
    const from = ten(req.body.from), text = String(req.body.text || '').trim().toUpperCase();
    const c = st().phoneChecks.map(expire).find(x => x.status === 'PENDING' && '67CABS ' + x.code === text.replace(/\s+/g, ' '));
    if (!c) return srv.json(res, 404, { success: false, message: 'No open check for this text.' });
    if (c.phone !== from) { c.mismatchFrom = from; return srv.json(res, 409, { success: false, message: 'The SMS came from another number.' }); }
    c.status = 'VERIFIED'; c.verifiedAt = Date.now();
    c.verifiedToken = 'pvt_' + crypto.randomBytes(12).toString('hex');
    // A signup made with only the check's session id now has a proved number.
    st().drivers.filter(d => d.phoneCheckSession === c.sessionId).forEach(d => { d.phoneVerified = true; });
    srv.json(res, 200, { success: true, sessionId: c.sessionId, phone: c.phone });
  });

  function loginAnswer(d) {
    // A new login ends the driver's other sessions ("opened on another phone").
    const others = st().sessions.filter(s => s.driverId === d.driverId && !s.ended);
    others.forEach(s => { s.ended = true; });
    const s = srv.newSession(d);
    if (others.length) srv.toDriver(d.driverId, 'driver:force_logout', { message: 'You were logged out because this account was opened on another phone.' });
    return { success: true, driver: srv.publicDriver(d), token: s.token, sessionId: s.sessionId };
  }

  srv.post('/api/driver/login', (req, res) => {
    const { phone, phoneToken } = req.body;
    const vehicleNo = String(req.body.vehicleNo || '').toUpperCase().replace(/\s+/g, '');
    const c = checkByToken(phoneToken, phone);
    if (!c || c.purpose !== 'login' || c.usedAt) return srv.json(res, 401, { success: false, message: 'Your number is not verified. Please try again.' });
    c.usedAt = Date.now();
    const d = byPhone(phone);
    if (!d) return srv.json(res, 404, { success: false, code: 'PHONE_NOT_REGISTERED', message: 'This number is not registered. Please sign up.' });
    const v = st().vehicles.find(x => x.vehicleNo === vehicleNo);
    if (!v) return srv.json(res, 404, { success: false, message: 'This vehicle number is not registered.' });
    if (d.vehicleNo && d.vehicleNo !== vehicleNo) return srv.json(res, 403, { success: false, message: 'This vehicle is not linked to your account.' });
    if (d.status === 'BLOCKED' || d.status === 'REJECTED') return srv.json(res, 403, { success: false, message: 'Your account is ' + d.status.toLowerCase() + '. Contact support.' });
    if (v.ownerApprovesLogins && ten(v.ownerPhone) !== ten(d.phone)) {
      const w = { waitKey: srv.id('wait'), authCode: Number(srv.digits(4)), phone: ten(phone), driverId: d.driverId,
        vehicleNo, status: 'WAITING', createdAt: Date.now() };
      st().loginWaits.push(w);
      return srv.json(res, 200, { success: true, pendingApproval: true, authCode: w.authCode, waitKey: w.waitKey,
        message: 'Waiting for the vehicle owner to approve.', tempDriverData: srv.publicDriver(d) });
    }
    if (d.status === 'PENDING_DOCS') {
      const s = srv.newSession(d);
      return srv.json(res, 200, { success: true, needsKyc: true, driver: srv.publicDriver(d), token: s.token, sessionId: s.sessionId });
    }
    const docs = d.documents || {};
    if (docs.additionalDocName && !docs.additionalDoc) {
      const s = srv.newSession(d);
      return srv.json(res, 200, { success: true, needsExtraDoc: true, driver: srv.publicDriver(d), token: s.token, sessionId: s.sessionId });
    }
    if (d.status !== 'APPROVED') return srv.json(res, 403, { success: false, message: 'Your documents are being checked. Please wait for the admin.' });
    srv.json(res, 200, loginAnswer(d));
  });

  function waitState(w) {
    if (w.status === 'WAITING' && Date.now() - w.createdAt > WAIT_MS) w.status = 'EXPIRED';
    return w;
  }

  srv.get('/api/driver/login-approval', (req, res) => {
    const w = st().loginWaits.find(x => x.waitKey === req.query.waitKey);
    if (!w || w.phone !== ten(req.query.phone) || String(w.authCode) !== String(req.query.authCode))
      return srv.json(res, 404, { success: false, approved: false, message: 'No such login request.' });
    waitState(w);
    if (w.status === 'APPROVED') return srv.json(res, 200, Object.assign({ approved: true, authCode: w.authCode }, w.answer));
    srv.json(res, 200, { success: true, approved: false, status: w.status, reason: w.reason || '' });
  });

  srv.io.on('connection', sock => {
    sock.on('driver:await_login_approval', p => {
      const w = st().loginWaits.find(x => x.waitKey === (p && p.waitKey) && x.phone === ten(p && p.driverPhone));
      if (!w) return;
      sock.join('wait:' + w.waitKey);
      waitState(w);
      if (w.status === 'APPROVED') sock.emit('login_approved_by_owner', Object.assign({ authCode: w.authCode }, w.answer));
      else if (w.status === 'REFUSED') sock.emit('login_request_failed', { authCode: w.authCode, reason: w.reason });
    });
  });

  // Outside world: the vehicle owner approves or refuses a waiting login (by waitKey or phone).
  srv.post('/sim/owner', (req, res) => {
    const b = req.body;
    const w = st().loginWaits.slice().reverse().map(waitState)
      .find(x => x.status === 'WAITING' && (b.waitKey ? x.waitKey === b.waitKey : x.phone === ten(b.phone)));
    if (!w) return srv.json(res, 404, { success: false, message: 'No waiting login request.' });
    const room = srv.io.to('wait:' + w.waitKey);
    if (b.approve === false) {
      w.status = 'REFUSED'; w.reason = b.reason || 'Owner did not approve. Try again.';
      room.emit('login_request_failed', { authCode: w.authCode, reason: w.reason });
      return srv.json(res, 200, { success: true, status: w.status });
    }
    if (b.code != null && String(b.code) !== String(w.authCode)) return srv.json(res, 409, { success: false, message: 'Wrong code.' });
    const d = srv.driverById(w.driverId);
    if (!d) return srv.json(res, 404, { success: false, message: 'Driver is gone.' });
    w.status = 'APPROVED';
    w.answer = loginAnswer(d);
    room.emit('login_approved_by_owner', Object.assign({ authCode: w.authCode }, w.answer));
    srv.json(res, 200, { success: true, status: w.status, sessionId: w.answer.sessionId });
  });

  srv.post('/api/driver/signup-fast', (req, res) => {
    const b = req.body;
    const phone = String(b.phone || '');
    const name = String(b.name || '').trim();
    if (!/^[6-9][0-9]{9}$/.test(phone)) return srv.json(res, 400, { success: false, message: 'Enter a correct 10 digit mobile number.' });
    if (name.length < 2) return srv.json(res, 400, { success: false, message: 'Enter your full name.' });
    if (byPhone(phone)) return srv.json(res, 409, { success: false, code: 'PHONE_ALREADY_REGISTERED', message: 'This number is already registered. Please log in.' });
    let check = checkByToken(b.phoneToken, phone), verified = !!check;
    if (!check && b.phoneSessionId) {
      check = st().phoneChecks.find(c => c.sessionId === b.phoneSessionId && c.phone === phone && expire(c).status !== 'EXPIRED');
      verified = !!check && check.status === 'VERIFIED';
    }
    if (!check || check.purpose !== 'signup' || check.usedAt) return srv.json(res, 401, { success: false, message: 'Your number is not verified. Please try again.' });
    check.usedAt = Date.now();
    const ref = String(b.referralCode || '').trim().toUpperCase();
    const referrer = ref ? st().drivers.find(d => String(d.referralCode || '').toUpperCase() === ref) : null;
    if (ref && !referrer) return srv.json(res, 400, { success: false, message: 'This referral code is not valid.' });
    let n = 1001;
    while (srv.driverById('D' + n)) n++;
    const driverId = 'D' + n;
    const d = {
      driverId, name, phone, phoneVerified: verified, phoneCheckSession: check.sessionId,
      upiId: String(b.upiId || ''), vehicleNo: '', cabType: '', status: 'PENDING_DOCS', isOnline: false,
      rating: 5.0, totalRatingsCount: 0, totalRides: 0, totalEarnings: 0, dutyPassExpiry: null,
      govtTaxWalletBalance: 0, bonusFreeRides: 0, referralCode: 'R' + driverId, referralBonusRides: 0,
      referredBy: referrer ? referrer.driverId : '', documents: {}, isVehicleApproved: false,
      selfieVerification: { status: 'NONE' }, plateVerification: { status: 'NONE' },
      customRatePerKm: 0, rateStatus: 'DEFAULT', analytics: { acceptCount: 0, declineCount: 0, cancelAfterAcceptCount: 0 },
      createdAt: srv.iso(Date.now()),
    };
    st().drivers.push(d);
    const s = srv.newSession(d);
    srv.json(res, 200, { success: true, driver: srv.publicDriver(d), token: s.token, sessionId: s.sessionId });
  });

  srv.get('/api/driver/session-valid', (req, res) => {
    const s = st().sessions.find(x => x.sessionId === req.query.sessionId && x.driverId === req.query.driverId);
    srv.json(res, 200, { success: true, valid: !!(s && !s.ended && srv.driverById(s.driverId)) });
  });

  // Outside world: the server ends a session (one by sessionId, or all of a driver's).
  srv.post('/sim/end-session', (req, res) => {
    const b = req.body;
    const ended = st().sessions.filter(s => !s.ended && (b.sessionId ? s.sessionId === b.sessionId : s.driverId === b.driverId));
    ended.forEach(s => { s.ended = true; });
    if (b.notify) [...new Set(ended.map(s => s.driverId))].forEach(id =>
      srv.toDriver(id, 'driver:force_logout', { message: b.message || 'You were logged out because this account was opened on another phone.' }));
    srv.json(res, 200, { success: true, ended: ended.map(s => s.sessionId) });
  });
};
