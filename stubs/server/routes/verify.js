// Stand-in for the app's server: the driver's verification. The face check runs on the phone
// (its result is recorded here), the number plate waits for the admin, and /sim/verify/plate is
// the admin's decision on it. The app reads the state back from /api/driver/verification-status
// (driver.js), which lets the driver go online once both checks are APPROVED.
'use strict';

module.exports = function (srv) {
  const isPhoto = v => typeof v === 'string' && v.startsWith('data:image/');

  // Body: {driverId, distance, matched, photo}: the face-descriptor distance between the live
  // selfie and the signup selfie, the phone's verdict, and the live selfie as a JPEG data-URL.
  srv.post('/api/driver/verify/face-check', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const b = req.body, dist = Number(b.distance);
    if (b.distance == null || b.distance === '' || !isFinite(dist) || dist < 0)
      return srv.json(res, 400, { success: false, message: 'The face check sent no distance.' });
    if (!isPhoto(b.photo)) return srv.json(res, 400, { success: false, message: 'Take a selfie first.' });
    const matched = b.matched === true;
    d.selfieVerification = { status: matched ? 'APPROVED' : 'REJECTED', distance: dist, checkedAt: srv.iso(Date.now()) };
    d.documents = d.documents || {};
    d.documents.liveSelfiePhoto = b.photo;
    srv.json(res, 200, { success: true, matched, selfieVerification: d.selfieVerification,
      message: matched ? 'Selfie verified.' : 'Selfie did not match. Try again.' });
  });

  // Body: {driverId, plateNumber, photo}: the plate goes to the admin; the photo is a data-URL.
  srv.post('/api/driver/verify/plate', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const plate = String(req.body.plateNumber || '').trim().toUpperCase();
    if (!plate) return srv.json(res, 400, { success: false, message: 'Enter the plate number.' });
    if (!isPhoto(req.body.photo)) return srv.json(res, 400, { success: false, message: 'Take a photo of the plate first.' });
    d.plateVerification = { status: 'PENDING', plateNumber: plate, submittedAt: srv.iso(Date.now()) };
    d.documents = d.documents || {};
    d.documents.platePhoto = req.body.photo;
    srv.json(res, 200, { success: true, plateVerification: d.plateVerification, message: 'Sent. The admin will check it.' });
  });

  // The admin's decision on a waiting plate. Body: {driverId, approve: true|false, note}.
  srv.post('/sim/verify/plate', (req, res) => {
    const d = srv.driverById(req.body.driverId);
    if (!d) return srv.json(res, 404, { success: false, message: 'Driver not found.' });
    const pv = d.plateVerification || {};
    if (pv.status !== 'PENDING') return srv.json(res, 409, { success: false, message: 'No plate is waiting for approval.' });
    const ok = req.body.approve !== false;
    pv.status = ok ? 'APPROVED' : 'REJECTED';
    pv.decidedAt = srv.iso(Date.now());
    if (!ok) pv.note = String(req.body.note || 'The plate photo was not clear. Send it again.');
    srv.json(res, 200, { success: true, plateVerification: pv });
  });
};
