/*
 * Builds a UPI payment screen for a duty pass or a tax wallet top-up, chosen by the "type" extra.
 * A background task fetches the recharge plans and works out the payable amount and label,
 * applying a coupon if one was passed, then hands the UPI ID, amount and label to the UI callback.
 * The callback stores the amount and draws a summary card. It builds one UPI link that feeds both
 * the QR code and the app-launch button. It then collects a 12-digit UTR and posts it with the
 * same type, plan and coupon extras for admin review.
 */
package com.bradatec.driver.screens

import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Ui
import org.json.JSONObject

// Online payment via UPI. Driver scans the admin QR on their own UPI app,
// pays, then enters the 12 digit UTR here and one tap sends it to /api/driver/payment/verify-submit
// for admin review.
class ManualPayActivity : BaseScreen() {
    override val title = "Pay by UPI"
    /**
     * Read from the intent on every access; a missing extra gives PASS, and any value other than
     * PASS is handled as a wallet top-up.
     */
    private val type get() = intent.getStringExtra("type") ?: "PASS"
    private val planId get() = intent.getStringExtra("planId") ?: ""
    private val coupon get() = intent.getStringExtra("coupon") ?: ""
    /**
     * Set once the background lookup finishes; the submit handler sends it as an integer only for
     * non-PASS payments.
     */
    private var amount = 0.0

    override fun onReady() {
        bg({
            val plans = JSONObject(http("GET", "/api/driver/recharge-plans").second)
            // Non-PASS payments keep this intent amount and the "Tax" label; for PASS it is
            // replaced only when a plan's planId matches.
            var amt: Double = intent.getIntExtra("amount", 0).toDouble()
            var label = "Tax"
            if (type == "PASS") {
                val arr = plans.optJSONArray("plans")
                // A missing plans array gives zero iterations, so arr!! is only reached when the
                // array exists; if several plans share the planId, the last one wins.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val p = arr!!.getJSONObject(i)
                    if (p.optString("planId") == planId) { amt = p.optDouble("amount", 0.0); label = p.optString("title", "Pass") }
                }
                if (coupon.isNotEmpty()) {
                    val body = JSONObject()
                        .put("couponCode", coupon).put("driverId", driverId).put("planId", planId)
                    val r = JSONObject(http("POST", "/api/coupons/apply", body.toString()).second)
                    val data = r.optJSONObject("data")
                    // A response without a data object leaves the plan price unchanged, and
                    // finalAmount falls back to that price too.
                    if (data != null) amt = data.optDouble("finalAmount", amt)
                }
            }
            val upi = plans.optString("adminUpiId", "").ifEmpty { "acmerides@upi" }
            Triple(upi, amt, label)
        }) { (upi, amt, label) ->
            amount = amt
            // A coupon that brings a pass to zero or less closes the screen, since there is
            // nothing to pay by UPI.
            if (amt <= 0 && type == "PASS") { toast("This plan is free with the coupon. Use Buy this plan."); finish(); return@bg }

            val c = this
            body.addView(Ui.card(c).apply {
                addView(Ui.text(c, if (type == "PASS") "Duty pass" else "Tax wallet top-up", 13, Ui.GREY))
                addView(Ui.text(c, "Payable: " + Ui.money(amt), 28, Ui.INK, true))
                addView(Ui.text(c, "Pay to UPI ID: $upi", 14, Ui.BRAND, true).apply { setPadding(0, Ui.dp(c, 8), 0, 0) })
            }, Ui.lp(c, 4))

            // Standard UPI deep link, opens any installed UPI app with the amount prefilled.
            val upiUrl = "upi://pay?pa=" + android.net.Uri.encode(upi) +
                "&pn=" + android.net.Uri.encode("Acme Rides") + "&am=" + String.format(java.util.Locale.US, "%.2f", amt) +
                "&cu=INR&tn=" + android.net.Uri.encode(label + "-" + driverId)

            // Scan-to-pay: show a real QR for the same UPI link, any UPI app scans it directly.
            val qrImage = android.widget.ImageView(c).apply {
                setBackgroundColor(android.graphics.Color.WHITE); setPadding(20, 20, 20, 20)
                try {
                    val writer = com.google.zxing.qrcode.QRCodeWriter()
                    val m = writer.encode(upiUrl, com.google.zxing.BarcodeFormat.QR_CODE, 480, 480)
                    // Each cell of the 480x480 bit matrix is copied to one pixel, black when set
                    // and white otherwise.
                    val bmp = android.graphics.Bitmap.createBitmap(480, 480, android.graphics.Bitmap.Config.RGB_565)
                    for (x in 0 until 480) for (y in 0 until 480)
                        bmp.setPixel(x, y, if (m.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                    setImageBitmap(bmp)
                } catch (e: Exception) {}
            }
            body.addView(qrImage, LinearLayout.LayoutParams(Ui.dp(c, 220), Ui.dp(c, 220)).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL; topMargin = Ui.dp(c, 12)
            })

            body.addView(Ui.button(c, "Open UPI app") {
                // ACTION_VIEW throws when no app handles the upi scheme, and the catch turns that
                // into a toast.
                try { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(upiUrl))) } catch (e: Exception) { toast("No UPI app found.") }
            }, Ui.lp(c, 12, Ui.dp(c, 54)))

            body.addView(Ui.text(c, "After paying, type the 12 digit UTR / UPI reference number from your UPI app.", 13, Ui.GREY)
                .apply { setPadding(0, Ui.dp(c, 16), 0, Ui.dp(c, 6)) })
            val utr = EditText(c).apply {
                hint = I18n.tr("UTR number (12 digits)")
                setHintTextColor(Ui.GREY)
                setTextColor(Ui.INK)
                textSize = 18f
                inputType = android.text.InputType.TYPE_CLASS_NUMBER
                // The filter caps input at 12 digits but allows fewer, so the regex check on
                // submit still rejects short values.
                filters = arrayOf(android.text.InputFilter.LengthFilter(12))
                background = Ui.round(c, Ui.CARD, 14)
                setPadding(Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 16), Ui.dp(c, 14))
            }
            body.addView(utr, Ui.lp(c, 0))
            body.addView(Ui.button(c, "I have paid, send for approval") {
                val ref = utr.text.toString().trim()
                if (!ref.matches(Regex("[0-9]{12}"))) { toast("The UTR must be 12 digits."); return@button }
                val b = JSONObject().put("driverId", driverId).put("type", type).put("utr", ref)
                // PASS payments are identified by plan and coupon, so the server prices them;
                // top-ups send the amount truncated to whole units, so 150.75 is sent as 150.
                if (type == "PASS") { b.put("planId", planId); if (coupon.isNotEmpty()) b.put("couponCode", coupon) }
                else b.put("amount", amount.toInt())
                bg({ http("POST", "/api/driver/payment/verify-submit", b.toString()) }) { r ->
                    val j = try { JSONObject(r.second) } catch (e: Exception) { JSONObject() }
                    Dialogs.info(this, j.optString("message", if (j.optBoolean("success")) "Sent. The admin will check it." else "Could not send. Try again."),
                        null, if (j.optBoolean("success")) ({ finish() }) else null)
                }
            }, Ui.lp(c, 12, Ui.dp(c, 56)))
        }
    }
}
