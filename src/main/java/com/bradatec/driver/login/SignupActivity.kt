/*
 * Collects a driver's name, phone, optional referral code and UPI ID, checks them locally, has
 * PhoneCheck prove the number, then POSTs the details as JSON and opens DocsActivity in kyc mode
 * on success. Control runs from the button into start(), through a PhoneCheck callback, onto the
 * single io thread for create(), and back through the ui Handler for each view change. The busy
 * flag is set before the check begins and is cleared on each failure path, so repeated taps cannot
 * start a second check. PhoneCheck also needs permission results passed on from
 * onRequestPermissionsResult.
 */
package com.bradatec.driver.login

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bradatec.driver.screens.DocsActivity
import com.bradatec.driver.ui.Back
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Theme
import com.bradatec.driver.ui.Ui
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/* Phone-verified driver sign-up:
 *   1. the driver enters name + phone and accepts the terms,
 *   2. PhoneCheck proves the number from the SIM (one SMS, or a token),
 *   3. the details are POSTed to /api/driver/signup-fast,
 *   4. the driver goes on to upload documents.
 */
class SignupActivity : Activity() {

    /**
     * Main-thread handler; create() runs on io and posts every view update through here.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so queued sign-up requests run one at a time in submission order.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Given the same executor as create(), so any work it submits to io shares that one thread.
     */
    private lateinit var check: PhoneCheck

    private lateinit var nameEt: EditText
    private lateinit var phoneEt: EditText
    private lateinit var refEt: EditText
    private lateinit var upiEt: EditText // UPI ID (optional)
    private lateinit var terms: CheckBox
    private lateinit var go: TextView
    private lateinit var status: TextView
    /**
     * Stays true from a started check until a failure callback or a failed sign-up clears it; on
     * success it stays set because the activity finishes.
     */
    private var busy = false

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = Back.press(this)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Theme.bars(this, Ui.PAGE)
        check = PhoneCheck(this, io)
        build()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Interrupts a create() in flight and drops queued tasks once the screen is gone.
        io.shutdownNow()
    }

    override fun onRequestPermissionsResult(code: Int, p: Array<out String>, r: IntArray) {
        super.onRequestPermissionsResult(code, p, r)
        // Only the request code is passed on; the permission names and grant results are not used
        // here.
        check.onPermissions(code)
    }

    private fun dp(v: Int) = Ui.dp(this, v)

    /**
     * Builds a rounded input with horizontal padding only; the caller sets its height through
     * Ui.lp.
     */
    private fun field(hint: String, input: Int): EditText = EditText(this).apply {
        this.hint = hint; setHintTextColor(Ui.GREY); setTextColor(Ui.INK); textSize = 16f
        inputType = input
        background = Ui.round(this@SignupActivity, Ui.CARD, 14); setPadding(dp(16), 0, dp(16), 0)
    }

    private fun build() {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.PAGE); setPadding(dp(20), dp(40), dp(20), dp(24))
            fitsSystemWindows = true
        }
        col.addView(Ui.text(this, "Become a partner", 26, Ui.INK, true))
        col.addView(Ui.text(this, "Zero commission. Riders pay you directly. Go online whenever you want.", 14, Ui.GREY)
            .apply { setPadding(0, dp(4), 0, dp(20)) })

        nameEt = field("Full name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // LengthFilter stops typing at 10 characters, but start() still checks the digits with a
        // regex.
        phoneEt = field("Mobile number (10 digits)", InputType.TYPE_CLASS_PHONE)
            .apply { filters = arrayOf(InputFilter.LengthFilter(10)) }
        refEt = field("Referral code (optional)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        upiEt = field("Your receiving UPI ID, e.g. name@upi (optional)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        for (f in arrayOf(nameEt, phoneEt, refEt, upiEt)) col.addView(f, Ui.lp(this, 10, dp(56)))

        val termsRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(14), 0, 0)
        }
        terms = CheckBox(this).apply {
            buttonTintList = ColorStateList.valueOf(Ui.BRAND)
        }
        termsRow.addView(terms)
        termsRow.addView(Ui.text(this, "I accept the ", 14, Ui.GREY))
        termsRow.addView(Ui.text(this, "Terms & Conditions", 14, Ui.BRAND, true).apply {
            setOnClickListener { startActivity(Intent(this@SignupActivity, TermsActivity::class.java)) }
        })
        col.addView(termsRow)

        go = Ui.button(this, "VERIFY NUMBER & CREATE ACCOUNT") { start() }
        col.addView(go, Ui.lp(this, 16, dp(58)))
        status = Ui.text(this, "One normal SMS is sent from your SIM to prove your number. Next you upload your documents.", 13, Ui.GREY)
            .apply { setPadding(dp(2), dp(14), dp(2), 0) }
        col.addView(status)
        setContentView(ScrollView(this).apply {
            isFillViewport = true; setBackgroundColor(Ui.PAGE); addView(col, ViewGroup.LayoutParams(-1, -1))
        })
    }

    /**
     * Text goes through I18n.tr, so callers pass English; bad picks red instead of grey.
     */
    private fun say(m: String, bad: Boolean = false) { status.text = I18n.tr(m); status.setTextColor(if (bad) Ui.RED else Ui.GREY) }
    private fun setBusy(b: Boolean) { busy = b; go.alpha = if (b) 0.5f else 1f }

    private fun start() {
        if (busy) return
        val name = nameEt.text.toString().trim()
        val phone = phoneEt.text.toString().trim()
        // The name is trimmed first, so "A " counts as one character and is rejected.
        if (name.length < 2) { say("Enter your full name.", true); return }
        // Needs exactly ten digits with the first from 6 to 9: 9876543210 passes, while 5876543210
        // or the nine-digit 987654321 fails.
        if (!phone.matches(Regex("[6-9][0-9]{9}"))) { say("Enter a correct 10 digit mobile number.", true); return }
        if (!terms.isChecked) { say("Please accept the Terms & Conditions.", true); return }
        setBusy(true)
        // verified and pending both lead to create(): verified sends the token with an empty
        // session id, pending sends an empty token with the session id.
        check.begin(phone, "driver", "signup", object : PhoneCheck.Callback {
            override fun status(message: String, bad: Boolean) { say(message, bad) }
            override fun failed(message: String) { setBusy(false); say(message, true) }
            override fun verified(token: String) {
                say("Number verified. Creating your account...", false)
                io.execute { create(name, phone, token) }
            }
            override fun pending(sessionId: String) {
                say("SMS sent. Creating your account...", false)
                io.execute { create(name, phone, "", sessionId) }
            }
        }, true)
    }

    /**
     * Sends both phoneToken and phoneSessionId, one of them empty, and the sessionId left
     * non-empty decides later whether the notice dialog is shown.
     */
    private fun create(name: String, phone: String, token: String, sessionId: String = "") {
        try {
            val body = JSONObject()
                .put("phoneToken", token)
                .put("phoneSessionId", sessionId)
                .put("name", name)
                .put("phone", phone)
                .put("referralCode", refEt.text.toString().trim())
                .put("upiId", upiEt.text.toString().trim())
            val c = URL("https://driver.partner.example/api/driver/signup-fast")
                .openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.connectTimeout = 8000; c.readTimeout = 20000
            c.doOutput = true; c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            body.toString().toByteArray(Charsets.UTF_8).let { c.outputStream.use { o -> o.write(it) } }
            // Status codes of 400 and above put their body on errorStream, so the server's error
            // message can still be read and shown.
            val stream = if (c.responseCode >= 400) c.errorStream else c.inputStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            c.disconnect()
            // An empty or non-JSON body becomes an empty object, so success reads false and the
            // fallback message is shown.
            val j = try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
            // The driver object is taken from the first of driver, newDriver or data that is
            // present.
            val driverJson = j.optJSONObject("driver") ?: j.optJSONObject("newDriver") ?: j.optJSONObject("data")
            if (j.optBoolean("success") && driverJson != null) {
                // Store the app token returned by the server.
                val tk = j.optString("token")
                if (tk.isNotEmpty()) {
                    // commit() writes synchronously on io, so the token is stored before
                    // DocsActivity starts.
                    getSharedPreferences("CapacitorStorage", MODE_PRIVATE).edit()
                        .putString("67_app_token", tk).commit()
                }
                ui.post {
                    // This local go shadows the button field; the Runnable passes driverId, or an
                    // empty string if it is missing, and finishes so Back does not return here.
                    val go = Runnable {
                        startActivity(Intent(this, DocsActivity::class.java)
                            .putExtra("mode", "kyc")
                            .putExtra("driverId", driverJson.optString("driverId"))
                            .putExtra("phone", phone)
                            .putExtra("name", name))
                        finish()
                    }
                    // With an SMS session the number is not yet confirmed, so the driver first
                    // reads a notice and moves on only when the dialog runs go.
                    if (sessionId.isNotEmpty()) Dialogs.info(this,
                        "Your SMS has been sent. Your number will show as verified in a few minutes, and the admin can approve only after that.",
                        "Almost there", go)
                    else go.run()
                }
            } else ui.post {
                setBusy(false)
                // The message is taken from message, then error, then the fixed text.
                say(j.optString("message", j.optString("error", "Sign up failed.")), true)
            }
        } catch (e: Exception) {
            // Any exception on this path, such as a timeout or a failed write, is reported as no
            // internet, and the button is enabled again.
            ui.post { setBusy(false); say("No internet. Try again.", true) }
        }
    }
}
