// Stand-in for the app's server: the driver's document photos (kyc, extra document, replacements).
// The photos come as JPEG data-URLs and are kept on the driver's documents; the selfie is
// documents.selfiePhoto, the signup selfie that the profile and verification read.
'use strict';

module.exports = function (srv) {
  const KEYS = ['selfiePhoto', 'licenseFront', 'licenseBack', 'idFront', 'idBack', 'additionalDoc'];
  const REQUIRED = KEYS.slice(0, 5);
  const photo = v => typeof v === 'string' && /^data:image\/[a-z]+;base64,[A-Za-z0-9+/=]{16,}$/.test(v);

  // Body: {driverId, documents: {selfiePhoto, licenseFront, ...: data-URL}}.
  srv.post('/api/driver/upload-documents', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const given = req.body.documents || {};
    const bad = Object.keys(given).find(k => !KEYS.includes(k) || !photo(given[k]));
    if (bad) return srv.json(res, 400, { success: false, message: 'This is not a photo: ' + bad });
    const names = Object.keys(given);
    if (!names.length) return srv.json(res, 400, { success: false, message: 'Choose at least one new photo.' });
    const docs = Object.assign({}, d.documents || {}, given);
    if (d.status === 'PENDING_DOCS' && REQUIRED.some(k => !docs[k]))
      return srv.json(res, 400, { success: false, message: 'Add the selfie, licence (front and back) and ID (front and back).' });
    // New photos wait for the admin again.
    docs.reviewStatus = 'PENDING';
    d.documents = docs;
    if (d.status === 'PENDING_DOCS') d.status = 'PENDING_APPROVAL';
    srv.json(res, 200, { success: true, uploaded: names, status: d.status });
  });
};
