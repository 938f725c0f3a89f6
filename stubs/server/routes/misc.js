// Stand-in for the app's server: map tiles (a plain placeholder image), the terms page script,
// and address search in the shape of a nominatim answer, from the data file's places.
'use strict';
const zlib = require('zlib');

// A 256x256 PNG of one colour, made once.
function png(r, g, b) {
  const crcTable = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
  const crc = buf => { let c = 0xffffffff; for (const x of buf) c = crcTable[(c ^ x) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]);
    const c = Buffer.alloc(4); c.writeUInt32BE(crc(td));
    return Buffer.concat([len, td, c]);
  };
  const W = 256, ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(W, 0); ihdr.writeUInt32BE(W, 4); ihdr[8] = 8; ihdr[9] = 2;   // 8-bit RGB
  const row = Buffer.alloc(1 + W * 3);
  for (let x = 0; x < W; x++) { row[1 + x * 3] = r; row[2 + x * 3] = g; row[3 + x * 3] = b; }
  const raw = Buffer.concat(Array.from({ length: W }, () => row));
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

module.exports = function (srv) {
  const st = () => srv.state();
  let tile = null;

  srv.get('/tiles/:z/:x/:y', (req, res) => {
    const m = /^(\d+)\.png$/.exec(req.params.y);
    const z = Number(req.params.z), x = Number(req.params.x);
    if (!m || z > 19 || x >= 2 ** z || Number(m[1]) >= 2 ** z) return srv.send(res, 404, 'no such tile');
    srv.send(res, 200, tile || (tile = png(232, 234, 237)), 'image/png');
  });

  srv.get('/terms-config.js', (req, res) => {
    const block = ([lang, list]) => '  ' + lang + ': {\n    items: [\n'
      + list.map(i => '      { t: ' + JSON.stringify(i.t) + ', b: ' + JSON.stringify(i.b) + ' }').join(',\n') + '\n    ]\n  }';
    const langs = Object.entries(Object.assign({ en: st().terms }, st().termsOtherLanguages));
    srv.send(res, 200, '// Terms shown by the app and the website.\nwindow.TERMS_CONFIG = {\n' + langs.map(block).join(',\n') + '\n};\n',
      'application/javascript; charset=utf-8');
  });

  srv.get('/search', (req, res) => {
    const words = String(req.query.q || '').toLowerCase().split(/[\s,]+/).filter(Boolean);
    const limit = Number(req.query.limit || 10);
    const hits = words.length ? st().places.filter(p => words.every(w => (p.display_name + ' ' + (p.alt || '')).toLowerCase().includes(w))) : [];
    srv.json(res, 200, hits.slice(0, limit).map(p => ({ place_id: p.place_id, lat: String(p.lat), lon: String(p.lon), display_name: p.display_name, type: p.type || 'place' })));
  });
};
