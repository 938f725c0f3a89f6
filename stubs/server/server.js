/*
 * Stand-in for the app's backend server. The real server can't be had, so this small Node server
 * does its work from its own in-memory state, for the tests and for local runs.
 *
 * Runs HTTPS + Socket.IO on 127.0.0.1:443 (env HOST and PORT override). Every host name the app uses points
 * here through stubs/server/hosts; TLS material comes from env CERT_DIR (default <repo>/target/certs,
 * made by certs.sh). State is loaded from stubs/server/data.json or the file named by env DATA_FILE;
 * POST /sim/reset reloads it. With the argument --exit-with-stdin the process ends when its stdin
 * closes (the test harness uses this so the server dies with the test JVM).
 *
 * Route files: every stubs/server/routes/*.js is loaded at start (in name order) and called as
 * module.exports = function (srv) { ... } with this srv API:
 *   srv.get(pattern, handler) / srv.post(pattern, handler) / srv.route(method, pattern, handler)
 *       pattern like '/api/ride/:rideId/status'; handler(req, res) gets req.params, req.query,
 *       req.body (parsed JSON, {} when none) and req.rawBody (Buffer). A handler may be async.
 *       Registering the same method + pattern again replaces the earlier handler.
 *   srv.json(res, code, obj)              send a JSON answer
 *   srv.send(res, code, body, type)       send any other body (Buffer or string)
 *   srv.state()                           the live store (plain object, see data.json)
 *   srv.io                                the socket.io server
 *   srv.toDriver(driverId, event, payload) emit to every socket that joined that driver's room
 *   srv.driverById(id)                    driver record or undefined
 *   srv.driverByReq(req)                  the driver of the Bearer token (NativeAuth.apply), else the
 *                                         one named by :id / :driverId, query driverId or body driverId
 *   srv.need(req, res)                    the driver of a valid Bearer token whose driverId (if the
 *                                         request names one) matches; otherwise answers 401/403, returns null
 *   srv.publicDriver(d)                   the driver as the app reads it (computed rideStatus, ...)
 *   srv.rideOf(driverId)                  the driver's running ride (ACCEPTED/ARRIVED/STARTED) or undefined
 *   srv.newSession(driver)                {token, sessionId}: a new login session for the driver
 *   srv.id(prefix) / srv.iso(ms) / srv.km(a, b) / srv.digits(n)   small helpers
 *   srv.onReset(fn)                       fn(state) runs after every (re)load, to add defaults
 */
'use strict';
const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const REPO = path.resolve(__dirname, '..', '..');
const PORT = Number(process.env.PORT || 443);
const CERT_DIR = process.env.CERT_DIR || path.join(REPO, 'target', 'certs');
const DEFAULT_DATA = process.env.DATA_FILE || path.join(__dirname, 'data.json');

let store = {};
const resetHooks = [];

function load(data) {
  store = JSON.parse(JSON.stringify(data));
  for (const k of ['drivers', 'vehicles', 'plans', 'coupons', 'places', 'terms', 'demandSpots', 'rides',
    'sessions', 'phoneChecks', 'loginWaits', 'payments', 'invoices', 'diag']) if (!Array.isArray(store[k])) store[k] = [];
  store.config = store.config || {};
  for (const fn of resetHooks) fn(store);
}
function loadFile(file) {
  const f = path.isAbsolute(file) ? file : path.resolve(REPO, file);
  load(JSON.parse(fs.readFileSync(f, 'utf8')));
}

// ── router ──
const routes = [];
function route(method, pattern, handler) {
  const keys = [];
  const re = new RegExp('^' + pattern.replace(/[.*+?^${}()|[\]\\]/g, '\\$&')
    .replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; }) + '/?$');
  const i = routes.findIndex(r => r.method === method && r.pattern === pattern);
  const r = { method, pattern, re, keys, handler };
  if (i >= 0) routes[i] = r; else routes.push(r);
}
function json(res, code, obj) {
  if (res.writableEnded) return;
  const b = Buffer.from(JSON.stringify(obj));
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': b.length, 'Cache-Control': 'no-store' });
  res.end(b);
}
function send(res, code, body, type) {
  if (res.writableEnded) return;
  const b = Buffer.isBuffer(body) ? body : Buffer.from(String(body));
  res.writeHead(code, { 'Content-Type': type || 'text/plain; charset=utf-8', 'Content-Length': b.length });
  res.end(b);
}

function handle(req, res) {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', async () => {
    const u = new URL(req.url, 'https://' + (req.headers.host || 'localhost'));
    req.path = u.pathname;
    req.query = Object.fromEntries(u.searchParams);
    // State badGateway: paths that answer as a failing gateway in front of the server would.
    if ((store.badGateway || []).includes(req.path)) return send(res, 502, '<html><body><h1>502 Bad Gateway</h1></body></html>', 'text/html');
    req.rawBody = Buffer.concat(chunks);
    req.body = {};
    if (req.rawBody.length) { try { req.body = JSON.parse(req.rawBody.toString('utf8')) || {}; } catch (_) { /* not JSON */ } }
    const method = req.method === 'HEAD' ? 'GET' : req.method;
    for (const r of routes) {
      if (r.method !== method) continue;
      const m = r.re.exec(req.path);
      if (!m) continue;
      req.params = {};
      r.keys.forEach((k, i) => { req.params[k] = decodeURIComponent(m[i + 1]); });
      try { await r.handler(req, res); } catch (e) {
        console.error('[stand-in]', req.method, req.path, e);
        json(res, 500, { success: false, message: 'Server error.' });
      }
      if (!res.writableEnded) json(res, 500, { success: false, message: 'No answer.' });
      return;
    }
    json(res, 404, { success: false, message: 'Not found: ' + req.method + ' ' + req.path });
  });
}

// ── helpers for route files ──
const driverById = id => store.drivers.find(d => d.driverId === String(id || ''));
function bearer(req) {
  const h = req.headers.authorization || '';
  return h.startsWith('Bearer ') ? h.slice(7).trim() : '';
}
function sessionByToken(t) { return t ? store.sessions.find(s => s.token === t && !s.ended) : undefined; }
function namedId(req) {
  const p = req.params || {};
  return String(p.id || p.driverId || (req.query || {}).driverId || (req.body || {}).driverId || '');
}
function driverByReq(req) {
  const s = sessionByToken(bearer(req));
  return s ? driverById(s.driverId) : driverById(namedId(req));
}
function need(req, res) {
  const s = sessionByToken(bearer(req));
  if (!s || !driverById(s.driverId)) { json(res, 401, { success: false, message: 'Please log in again.' }); return null; }
  const named = namedId(req);
  if (named && named !== s.driverId) { json(res, 403, { success: false, message: 'This is not your account.' }); return null; }
  return driverById(s.driverId);
}
const RUNNING = ['ACCEPTED', 'ARRIVED', 'STARTED'];
const rideOf = id => store.rides.find(r => r.driverId === id && RUNNING.includes(r.status));
function publicDriver(d) {
  const out = JSON.parse(JSON.stringify(d));
  out.rideStatus = rideOf(d.driverId) ? 'ON_TRIP' : (d.isOnline ? 'AVAILABLE' : 'OFFLINE');
  return out;
}
function newSession(d) {
  const s = { token: 'tok_' + crypto.randomBytes(16).toString('hex'), sessionId: id('sid'), driverId: d.driverId, createdAt: iso(Date.now()), ended: false };
  store.sessions.push(s);
  d.sessionId = s.sessionId;
  return s;
}
function id(prefix) { return (prefix || 'id') + '_' + Date.now().toString(36) + crypto.randomBytes(3).toString('hex'); }
const iso = ms => new Date(ms).toISOString();
function km(a, b) {
  if (!a || !b || a.lat == null || b.lat == null) return 0;
  const R = 6371, rad = x => x * Math.PI / 180;
  const dLat = rad(b.lat - a.lat), dLng = rad(b.lng - a.lng);
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(rad(a.lat)) * Math.cos(rad(b.lat)) * Math.sin(dLng / 2) ** 2;
  return 2 * R * Math.asin(Math.sqrt(h));
}
const digits = n => Array.from({ length: n }, (_, i) => (i === 0 ? 1 + crypto.randomInt(9) : crypto.randomInt(10))).join('');

// ── start ──
const server = https.createServer({
  key: fs.readFileSync(path.join(CERT_DIR, 'server.key')),
  cert: fs.readFileSync(path.join(CERT_DIR, 'server.crt')),
}, handle);
const io = new Server(server, { cors: { origin: '*' } });

const srv = {
  get: (p, h) => route('GET', p, h), post: (p, h) => route('POST', p, h), route,
  json, send, state: () => store, io,
  toDriver: (driverId, event, payload) => io.to('driver:' + driverId).emit(event, payload),
  driverById, driverByReq, need, publicDriver, rideOf, newSession, id, iso, km, digits,
  onReset: fn => resetHooks.push(fn),
  load, loadFile, DEFAULT_DATA,
};

const dir = path.join(__dirname, 'routes');
for (const f of fs.readdirSync(dir).filter(f => f.endsWith('.js')).sort()) require(path.join(dir, f))(srv);
loadFile(DEFAULT_DATA);

const HOST = process.env.HOST || '127.0.0.1';
server.listen(PORT, HOST, () => console.log('[stand-in] server on https://' + HOST + ':' + PORT + ', data ' + DEFAULT_DATA));
if (process.argv.includes('--exit-with-stdin')) {
  process.stdin.on('end', () => process.exit(0));
  process.stdin.on('error', () => process.exit(0));
  process.stdin.resume();
}
