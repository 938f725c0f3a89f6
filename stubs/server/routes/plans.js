// Stand-in for the app's server: duty pass plans, coupons, UPI payment submissions (they stay
// pending: no approval path here) and recharge invoices.
'use strict';

module.exports = function (srv) {
  const st = () => srv.state();
  const plan = id => st().plans.find(p => p.planId === id);

  // [finalAmount, discount] or an error message for a coupon on a plan. Also srv.applyCoupon, for wallet.js.
  function applyCoupon(code, p) {
    const c = st().coupons.find(x => x.code.toUpperCase() === String(code || '').trim().toUpperCase());
    if (!c) return 'This coupon is not valid.';
    if (c.validTill && Date.parse(c.validTill) < Date.now()) return 'This coupon has expired.';
    if (Array.isArray(c.planIds) && c.planIds.length && !c.planIds.includes(p.planId)) return 'This coupon is not for this plan.';
    const off = c.percentOff ? Math.round(p.amount * c.percentOff / 100) : Number(c.amountOff || 0);
    const discount = Math.min(p.amount, off);
    return [p.amount - discount, discount, c];
  }
  srv.applyCoupon = applyCoupon;

  srv.get('/api/driver/recharge-plans', (req, res) => {
    srv.json(res, 200, { success: true, plans: st().plans, adminUpiId: st().config.adminUpiId || '' });
  });

  srv.post('/api/coupons/apply', (req, res) => {
    const p = plan(req.body.planId);
    if (!p) return srv.json(res, 404, { success: false, message: 'No such plan.' });
    const r = applyCoupon(req.body.couponCode, p);
    if (typeof r === 'string') return srv.json(res, 400, { success: false, message: r });
    srv.json(res, 200, { success: true, message: 'Coupon applied.', data: { couponCode: r[2].code, planId: p.planId, originalAmount: p.amount, discount: r[1], finalAmount: r[0] } });
  });

  srv.post('/api/driver/payment/verify-submit', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const b = req.body, utr = String(b.utr || '');
    if (!/^[0-9]{12}$/.test(utr)) return srv.json(res, 400, { success: false, message: 'The UTR must be 12 digits.' });
    if (st().payments.some(x => x.utr === utr)) return srv.json(res, 409, { success: false, message: 'This UTR was already sent.' });
    let amount, planId = '', couponCode = '';
    if (b.type === 'PASS') {
      const p = plan(b.planId);
      if (!p) return srv.json(res, 404, { success: false, message: 'No such plan.' });
      planId = p.planId; amount = p.amount;
      // A coupon that can't be used leaves the plan's full price, as the app showed it.
      const r = b.couponCode ? applyCoupon(b.couponCode, p) : '';
      if (typeof r !== 'string') { amount = r[0]; couponCode = r[2].code; }
    } else {
      amount = Math.floor(Number(b.amount || 0));
      if (!(amount > 0)) return srv.json(res, 400, { success: false, message: 'Enter the amount you paid.' });
    }
    const pay = { paymentId: srv.id('pay'), driverId: d.driverId, type: b.type === 'PASS' ? 'PASS' : 'TAX', planId,
      couponCode, amount, utr, status: 'PENDING', createdAt: srv.iso(Date.now()) };
    st().payments.push(pay);
    srv.json(res, 200, { success: true, paymentId: pay.paymentId, status: pay.status, message: 'Sent. The admin will check it.' });
  });

  srv.get('/api/driver/recharge-invoice/:no', (req, res) => {
    const d = srv.need(req, res); if (!d) return;
    const inv = st().invoices.find(i => i.invoiceNo === req.params.no && i.driverId === d.driverId);
    if (!inv) return srv.json(res, 404, { success: false, message: 'Invoice not found.' });
    srv.json(res, 200, { success: true, invoice: inv, seller: st().seller || {} });
  });
};
