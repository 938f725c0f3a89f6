// Stand-in for the app's server: recharge bills, free-pass activation by coupon, online payment
// sessions and their check, and an invoice for every paid recharge. The online payment service
// (billing) is a plain stand-in here too: it keeps its orders and nothing ever pays them, so it
// always answers unpaid.
'use strict';
const crypto = require('crypto');

module.exports = function (srv) {
  const st = () => srv.state();
  const DAY = 86400000;
  const round2 = x => Math.round(x * 100) / 100;

  // The billing stand-in: an order per payment session; its status stays ACTIVE (unpaid).
  const billing = {
    createOrder(amount) {
      const o = { orderId: srv.id('order'), paymentSessionId: 'session_' + crypto.randomBytes(24).toString('hex'),
        amount, status: 'ACTIVE', createdAt: srv.iso(Date.now()) };
      st().billingOrders.push(o);
      return o;
    },
    orderStatus(orderId) { const o = st().billingOrders.find(x => x.orderId === orderId); return o ? o.status : 'UNKNOWN'; },
  };

  // The price of a plan with an optional coupon (plans.js's rules): amount or error text.
  function price(p, code) {
    if (!code) return p.amount;
    const r = srv.applyCoupon(code, p);
    return typeof r === 'string' ? r : r[0];
  }

  // A pass runs on from its current expiry when that is still ahead, else from now.
  function extendPass(d, days) {
    const from = Math.max(Date.now(), Date.parse(d.dutyPassExpiry || '') || 0);
    d.dutyPassExpiry = srv.iso(from + days * DAY);
  }

  function invoiceFor(pay) {
    const s = st(), d = srv.driverById(pay.driverId) || {}, p = s.plans.find(x => x.planId === pay.planId) || {};
    const pct = Number(s.config.gstPercent || 18), base = round2(pay.amount * 100 / (100 + pct));
    let n = s.invoices.length, no;
    do { no = 'INV-' + new Date(Date.parse(pay.paidAt || pay.createdAt) || Date.now()).getUTCFullYear() + '-' + String(++n).padStart(4, '0'); }
    while (s.invoices.some(i => i.invoiceNo === no));
    s.invoices.push({ invoiceNo: no, driverId: pay.driverId, paymentId: pay.paymentId, title: p.title || 'Duty pass',
      baseAmount: base, gstAmount: round2(pay.amount - base), gstPercent: pct, driverName: d.name || '', vehicleNo: d.vehicleNo || '',
      driverPhone: d.phone || '', createdAt: pay.paidAt || pay.createdAt });
    pay.invoiceNo = no;
  }

  srv.onReset(s => {
    if (!Array.isArray(s.billingOrders)) s.billingOrders = [];
    for (const pay of s.payments) if (pay.type === 'PASS' && pay.status === 'PAID' && pay.amount > 0 && !pay.invoiceNo) invoiceFor(pay);
  });

  srv.get('/api/driver/recharge-bills', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const bills = st().invoices.filter(i => i.driverId === d.driverId)
      .sort((a, b) => String(b.createdAt).localeCompare(String(a.createdAt)))
      .map(i => ({ invoiceNo: i.invoiceNo, title: i.title, total: round2(i.baseAmount + i.gstAmount), createdAt: i.createdAt }));
    srv.json(res, 200, { success: true, bills });
  });

  srv.post('/api/driver/activate-free-pass', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const p = st().plans.find(x => x.planId === req.body.planId);
    if (!p) return srv.json(res, 404, { success: false, message: 'No such plan.' });
    const amount = req.body.couponCode ? price(p, req.body.couponCode) : 'A coupon is needed.';
    if (typeof amount === 'string') return srv.json(res, 400, { success: false, message: amount });
    if (amount > 0) return srv.json(res, 400, { success: false, message: 'This plan is not free with this coupon.' });
    extendPass(d, p.days);
    st().payments.push({ paymentId: srv.id('pay'), driverId: d.driverId, type: 'PASS', planId: p.planId, couponCode: req.body.couponCode,
      amount: 0, status: 'FREE', createdAt: srv.iso(Date.now()) });
    srv.json(res, 200, { success: true, message: 'Free pass activated.', dutyPassExpiry: d.dutyPassExpiry });
  });

  srv.post('/api/driver/payment/create-session', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    if (st().config.onlinePayments === false) return srv.json(res, 503, { success: false, message: 'Online payment is not available right now.' });
    const p = st().plans.find(x => x.planId === req.body.planId);
    if (!p) return srv.json(res, 404, { success: false, message: 'No such plan.' });
    const amount = price(p, req.body.couponCode);
    if (typeof amount === 'string') return srv.json(res, 400, { success: false, message: amount });
    if (amount <= 0) return srv.json(res, 400, { success: false, message: 'This plan is free with the coupon. Use Buy this plan.' });
    const o = billing.createOrder(amount);
    st().payments.push({ paymentId: srv.id('pay'), driverId: d.driverId, type: 'PASS', planId: p.planId, couponCode: req.body.couponCode || '',
      amount, orderId: o.orderId, status: 'PENDING', createdAt: srv.iso(Date.now()) });
    srv.json(res, 200, { success: true, orderId: o.orderId, paymentSessionId: o.paymentSessionId, mode: 'sandbox', amount });
  });

  // Asks billing whether the order was paid; a paid order runs the pass on and makes its invoice once.
  srv.get('/api/driver/payment/status', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const pay = st().payments.find(x => x.orderId && x.orderId === req.query.orderId && x.driverId === d.driverId);
    if (!pay) return srv.json(res, 404, { success: false, message: 'No such payment.' });
    if (pay.status === 'PENDING' && billing.orderStatus(pay.orderId) === 'PAID') {
      pay.status = 'PAID'; pay.paidAt = srv.iso(Date.now());
      extendPass(d, (st().plans.find(x => x.planId === pay.planId) || { days: 0 }).days);
      invoiceFor(pay);
    }
    srv.json(res, 200, { success: true, paid: pay.status === 'PAID', status: pay.status, invoiceNo: pay.invoiceNo || '', dutyPassExpiry: d.dutyPassExpiry });
  });
};
