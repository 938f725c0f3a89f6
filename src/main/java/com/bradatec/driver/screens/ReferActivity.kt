/*
 * Fetches the driver's profile and shows a referral code, a share action and a QR code that
 * encodes a sign-up link carrying that code. The QR card holds one ImageView that a local function
 * redraws. Two buttons switch the link between the driver and rider forms, and the driver form is
 * drawn once when the card is built.
 */
package com.bradatec.driver.screens

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Ui
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject

/** Refer & Earn: the driver's referral code, a share button and referral QR codes. */
class ReferActivity : BaseScreen() {
    override val title = "Refer & Earn"

    override fun onReady() {
        bg({ http("GET", "/api/driver/profile?driverId=${enc(driverId)}") }) { r ->
            val d = try { JSONObject(r.second).optJSONObject("driver") } catch (_: Exception) { null } ?: return@bg toast("Profile not found")
            // When the referral code is empty or the text null, the driver id is used as the code
            // instead.
            val code = d.optString("referralCode").let { if (it.isEmpty() || it == "null") d.optString("driverId") else it }
            body.addView(Ui.card(this).apply {
                addView(Ui.text(this@ReferActivity, "Your referral code", 13, Ui.GREY))
                addView(Ui.text(this@ReferActivity, code, 30, Ui.BRAND, true))
                addView(Ui.text(this@ReferActivity, "Free rides earned: ${d.optInt("referralBonusRides", 0)}", 14, Ui.INK, true)
                    .apply { setPadding(0, Ui.dp(this@ReferActivity, 8), 0, 0) })
                addView(Ui.text(this@ReferActivity, "When a driver you invited completes the first trip, you get a free ride.", 12, Ui.GREY)
                    .apply { setPadding(0, Ui.dp(this@ReferActivity, 4), 0, 0) })
            }, Ui.lp(this, 4))
            body.addView(Ui.button(this, "Share my referral code") {
                // Sends the code as plain text through the system chooser, so the driver picks the
                // app to share with.
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Join Sample Rides as a partner or rider with my referral code $code"), "Share"))
            }, Ui.lp(this, 14, Ui.dp(this@ReferActivity, 56)))

            // QR, generate the scannable codes on-device (no QR service needed)
            body.addView(Ui.card(this).apply {
                addView(Ui.text(this@ReferActivity, "Referral QR code", 16, Ui.INK, true))
                addView(Ui.text(this@ReferActivity, "Show it to a driver or a rider. When they sign up with it, you get your reward.", 12, Ui.GREY))
                val qr = ImageView(this@ReferActivity).apply {
                    // The white background and padding leave a light margin around the code.
                    setBackgroundColor(Color.WHITE); setPadding(20, 20, 20, 20)
                }
                // Captures code and qr from the enclosing scope, and each call replaces the image
                // shown.
                fun showQr(rider: Boolean) {
                    val site = "https://driver.rides.example"
                    // The code is URL-encoded so that characters such as & or spaces don't break
                    // the query string; rider links use the rider page and driver links the driver
                    // page.
                    val link = if (rider) "$site/index.html?ref=${Uri.encode(code)}&type=rider"
                               else "$site/driver.html?ref=${Uri.encode(code)}&type=driver"
                    try {
                        // Encodes the link into a 480 by 480 bit matrix, then copies it pixel by
                        // pixel into a bitmap, with set bits black and clear ones white; the view
                        // then scales it to 200 dp.
                        val m = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 480, 480)
                        val bmp = Bitmap.createBitmap(480, 480, Bitmap.Config.RGB_565)
                        for (x in 0 until 480) for (y in 0 until 480) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
                        qr.setImageBitmap(bmp)
                    } catch (e: Exception) { /* ignore */ }
                }
                val bar = LinearLayout(this@ReferActivity)
                // Zero width with equal weights splits the row in half between the two buttons.
                bar.addView(Ui.button(this@ReferActivity, "For drivers", Ui.CARD, Ui.INK) { showQr(false) }, LinearLayout.LayoutParams(0, Ui.dp(this@ReferActivity, 52), 1f))
                bar.addView(Ui.button(this@ReferActivity, "For riders", Ui.CARD, Ui.INK) { showQr(true) }, LinearLayout.LayoutParams(0, Ui.dp(this@ReferActivity, 52), 1f))
                addView(bar, Ui.lp(this@ReferActivity, 10))
                addView(qr, LinearLayout.LayoutParams(Ui.dp(this@ReferActivity, 200), Ui.dp(this@ReferActivity, 200))
                    .apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = Ui.dp(this@ReferActivity, 10) })
                showQr(false) // default to the driver code
            }, Ui.lp(this, 12))
        }
    }
}
