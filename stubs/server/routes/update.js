// Stand-in for the app's server: the APK of the version on offer (/api/app-version's updateUrl).
// The file is a small zip with the version's name, made here; the installer it goes to is Android's.
'use strict';
const zlib = require('zlib');

function zip(name, text) {
  const data = Buffer.from(text), fname = Buffer.from(name), crc = zlib.crc32(data);
  const head = Buffer.alloc(30); head.writeUInt32LE(0x04034b50, 0); head.writeUInt16LE(10, 4);
  head.writeUInt32LE(crc, 14); head.writeUInt32LE(data.length, 18); head.writeUInt32LE(data.length, 22); head.writeUInt16LE(fname.length, 26);
  const dir = Buffer.alloc(46); dir.writeUInt32LE(0x02014b50, 0); dir.writeUInt16LE(10, 4); dir.writeUInt16LE(10, 6);
  dir.writeUInt32LE(crc, 16); dir.writeUInt32LE(data.length, 20); dir.writeUInt32LE(data.length, 24); dir.writeUInt16LE(fname.length, 28);
  const body = Buffer.concat([head, fname, data]);
  const end = Buffer.alloc(22); end.writeUInt32LE(0x06054b50, 0); end.writeUInt16LE(1, 8); end.writeUInt16LE(1, 10);
  end.writeUInt32LE(46 + fname.length, 12); end.writeUInt32LE(body.length, 16);
  return Buffer.concat([body, dir, fname, end]);
}

module.exports = function (srv) {
  srv.get('/apk/:file', (req, res) => {
    const a = srv.state().appVersion || {};
    if (!a.updateUrl || !a.updateUrl.endsWith('/apk/' + req.params.file)) return srv.json(res, 404, { success: false, message: 'No such file.' });
    srv.send(res, 200, zip('version.txt', (a.latestName || '') + ' ' + (a.latestCode || '')), 'application/vnd.android.package-archive');
  });
};
