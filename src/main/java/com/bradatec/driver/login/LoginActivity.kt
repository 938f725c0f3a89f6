/*
 * Runs the driver login screen. It checks the vehicle number and mobile, has PhoneCheck prove the
 * number, then posts the login on a one-thread executor. The reply sends the driver to document
 * upload, to an owner-approval wait, or to the home screen, and UI changes go back to the main
 * thread through the ui Handler. The owner wait keeps its code, phone, temp data and key both in
 * fields and in the NativeLoginWait prefs. It listens on a socket and polls every 3 seconds, and
 * both paths end in the synchronized approved(), whose finished flag lets the session be saved
 * only once.
 */
package com.bradatec.driver.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.bradatec.driver.FloatingBubbleService
import com.bradatec.driver.LocationService
import com.bradatec.driver.NativeHomeActivity
import com.bradatec.driver.engine.PushSync
import com.bradatec.driver.engine.Updates
import com.bradatec.driver.screens.DocsActivity
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Theme
import com.bradatec.driver.ui.Ui

import io.socket.client.IO
import io.socket.client.Socket

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Native driver LOGIN: vehicle number + the driver's OWN mobile.
 * The driver proves the number with ONE normal SMS (PhoneCheck).
 * KYC / extra-doc / pending-owner-approval states are handled natively.
 * A new driver is sent to SignupActivity.
 */
class LoginActivity : Activity() {

    /**
     * Main-thread handler: background login and poll work posts its UI changes through it, and it
     * drives the pollTick loop.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One thread, so the login call and each approval poll run one after another, never in
     * parallel; it is shut down in onDestroy.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private lateinit var check: PhoneCheck
    private lateinit var vehicleEt: EditText
    private lateinit var phoneEt: EditText
    private lateinit var go: TextView
    private lateinit var status: TextView
    /**
     * True while a phone check, login or owner wait is running; start() returns early while it is
     * set.
     */
    private var busy = false

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { com.bradatec.driver.ui.Back.press(this) }

    // Owner-approval wait: set when the server parks the login pending the vehicle
    // owner's approval. The socket is primary; a 3s poll is the safety net.
    private lateinit var column: LinearLayout
    private var socket: Socket? = null
    /**
     * True from waitForOwner until a failure event or an accepted approval; pollTick and
     * pollApproval do nothing once it is false.
     */
    private var waiting = false
    private var waitCode = 0
    private var waitPhone = ""
    private var waitTemp: JSONObject? = null
    // Per-wait key from the server, sent along with the approval requests.
    private var waitKey = ""
    /**
     * Set only by approved(), so later socket events or polls for the same wait are ignored.
     */
    private var finished = false
    // Polls the approval every 3s while waiting (stopped in onPause, re-armed in onResume).
    private val pollTick = object : Runnable {
        override fun run() {
            // Re-posts itself only while the wait is live, so the loop stops on its own after
            // approval or failure.
            if (waiting && !finished) { pollApproval(); ui.postDelayed(this, 3000) }
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Theme.bars(this, Ui.PAGE)
        check = PhoneCheck(this, ioExecutor)
        build()
        // Resume the owner-approval wait after an app kill / reboot.
        resumeWaiting()
    }

    // Re-arm a pending owner-approval wait restored from prefs (process was killed).
    private fun resumeWaiting() {
        val sp = getSharedPreferences("NativeLoginWait", Context.MODE_PRIVATE)
        val at = sp.getLong("at", 0L)
        val phone = sp.getString("phone", "") ?: ""
        val code = sp.getInt("code", 0)
        // Drop a wait older than 5 minutes.
        if (phone.isEmpty() || code == 0 || System.currentTimeMillis() - at > 5 * 60 * 1000L) {
            // An empty phone or a zero code means no usable record. Example of expiry: a wait
            // saved 6 minutes ago gives 360000 ms, which is more than 300000, so the prefs are
            // cleared.
            sp.edit().clear().apply(); return
        }
        // A corrupt stored temp string falls back to an empty object instead of stopping the
        // resume.
        val temp = try { JSONObject(sp.getString("temp", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        // Rebuilds the shape of the login reply so waitForOwner can read it. fresh=false keeps the
        // saved "at" time, so the 5-minute limit still counts from the first wait.
        waitForOwner(JSONObject().put("authCode", code).put("tempDriverData", temp)
            .put("waitKey", sp.getString("waitKey", "") ?: ""), phone, false)
    }

    override fun onNewIntent(i: Intent?) {
        super.onNewIntent(i)
        // A new intent during a wait triggers an immediate poll instead of waiting up to 3 s for
        // the next tick.
        if (waiting) pollApproval()
    }

    override fun onResume() {
        super.onResume()
        // Silent upgrade check.
        Updates.ask(this)
        if (waiting && !finished) {
            pollApproval()
            // Removing before re-posting keeps a single pollTick chain, so repeated resumes don't
            // speed up polling.
            ui.removeCallbacks(pollTick)
            ui.postDelayed(pollTick, 3000)
        }
    }

    override fun onPause() { super.onPause(); ui.removeCallbacks(pollTick) }

    override fun onDestroy() {
        super.onDestroy()
        // off() detaches the listeners before disconnecting, so no handler runs for this destroyed
        // activity.
        try { socket?.off(); socket?.disconnect() } catch (_: Exception) {}
        ioExecutor.shutdownNow()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PhoneCheck receives only the request code and continues its own flow from there.
        check.onPermissions(requestCode)
    }

    // ── UI ──
    private fun build() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.PAGE)
            setPadding(dp(20), dp(48), dp(20), dp(24)); fitsSystemWindows = true
        }
        // Language toggle — switches English / Hindi and recreates so strings update.
        root.addView(Ui.text(this, if (I18n.isHindi(this)) "English" else "हिन्दी", 14, Ui.BRAND, true).apply {
            gravity = Gravity.END; setPadding(0, 0, 0, dp(10))
            // recreate() rebuilds every view so I18n strings are read again. A running owner wait
            // is restored by resumeWaiting from prefs if it is under 5 minutes old.
            setOnClickListener { I18n.set(this@LoginActivity, if (I18n.isHindi(this@LoginActivity)) "en" else "hi"); recreate() }
        })
        root.addView(Ui.text(this, "ACME PARTNER", 28, Ui.INK, true).apply { letterSpacing = 0.1f })
        root.addView(Ui.text(this, "Drive on your terms. Keep every rupee.", 15, Ui.BRAND)
            .apply { setPadding(0, dp(4), 0, dp(28)) })
        root.addView(Ui.text(this, "Log in", 22, Ui.INK, true))

        vehicleEt = field("Vehicle number, e.g. RJ01AB1234", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        phoneEt = field("Mobile number (10 digits)", InputType.TYPE_CLASS_PHONE)
            .apply { filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10)) }
        root.addView(vehicleEt, Ui.lp(this, 14, dp(56)))
        root.addView(phoneEt, Ui.lp(this, 10, dp(56)))

        go = Ui.button(this, "VERIFY NUMBER & LOG IN") { start() }
        root.addView(go, Ui.lp(this, 18, dp(58)))

        status = Ui.text(this, "We send one normal SMS from your SIM to prove this is your number. No password, no OTP to type. Charges may apply.", 13, Ui.GREY)
            .apply { setPadding(dp(2), dp(14), dp(2), 0) }
        root.addView(status)
        // Kept so waitForOwner can insert the approval-code card just below status.
        column = root

        // Push "new driver" to the bottom.
        root.addView(View(this), LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(Ui.text(this, "New driver? Sign up", 16, Ui.BRAND, true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(20), 0, dp(8))
            setOnClickListener { startActivity(Intent(this@LoginActivity, SignupActivity::class.java)) }
        })

        // Scroll so the CTA stays reachable when the keyboard is up.
        val scroll = ScrollView(this).apply {
            // Lets root fill the screen height, so the weighted spacer above can push the sign-up
            // link to the bottom.
            isFillViewport = true
            setBackgroundColor(Ui.PAGE)
            addView(root, ViewGroup.LayoutParams(-1, -1))
        }
        setContentView(scroll)
    }

    private fun field(hint: String, type: Int) = EditText(this).apply {
        this.hint = hint; setHintTextColor(Ui.GREY); setTextColor(Ui.INK); textSize = 17f
        inputType = type; background = Ui.round(this@LoginActivity, Ui.CARD, 14)
        setPadding(dp(16), 0, dp(16), 0)
    }

    private fun dp(v: Int) = Ui.dp(this, v)

    private fun say(m: String, bad: Boolean = false) {
        // Every message passes through I18n.tr, so callers pass the English text.
        status.text = I18n.tr(m); status.setTextColor(if (bad) Ui.RED else Ui.GREY)
    }

    /**
     * Busy only dims the button; taps still reach start(), which returns early while busy.
     */
    private fun setBusy(b: Boolean) { busy = b; go.alpha = if (b) 0.5f else 1f }

    private fun start() {
        if (busy) return
        // Only spaces are removed. Example: " rj01 ab1234 " becomes "RJ01AB1234".
        val veh = vehicleEt.text.toString().trim().uppercase().replace(" ", "")
        val phone = phoneEt.text.toString().trim()
        if (veh.length < 4) { say("Enter your vehicle number.", true); return }
        // The first digit must be 6–9, followed by nine more digits. Example: 9876543210 passes
        // and 5876543210 fails.
        if (!phone.matches(Regex("[6-9][0-9]{9}"))) { say("Enter a correct 10 digit mobile number.", true); return }

        // Set before the check begins, so a second tap can't start another SMS.
        setBusy(true)
        // The ONE SMS — proves the driver really owns `phone`.
        check.begin(phone, "driver", "login", object : PhoneCheck.Callback {
            override fun status(message: String, bad: Boolean) = say(message, bad)
            override fun failed(message: String) { setBusy(false); say(message, true) }
            override fun verified(phoneToken: String) {
                say("Number verified. Logging in...")
                // login() runs on the executor because http() blocks on network I/O.
                ioExecutor.execute { login(veh, phone, phoneToken) }
            }
        })
    }

    // ── Network (caller-thread) ──
    private fun fail(m: String): Boolean = ui.post { setBusy(false); say(m, true) }

    private fun login(veh: String, phone: String, phoneToken: String) {
        try {
            // http() returns both status and body for 4xx/5xx too, because it reads the error
            // stream.
            val (code, body) = http("POST", "/api/driver/login", JSONObject()
                .put("vehicleNo", veh).put("phone", phone).put("phoneToken", phoneToken).toString())
            val d = JSONObject(body)
            // A non-2xx status or a missing success flag both fail with the server's message. A
            // body that isn't JSON throws and is shown through the catch as "No internet".
            if (code !in 200..299 || !d.optBoolean("success", false)) {
                fail(d.optString("message", "Login failed.")); return
            }
            when {
                // The order of the when branches matters: pendingApproval wins over needsKyc and
                // needsExtraDoc if the server sets more than one.
                d.optBoolean("pendingApproval") -> ui.post { waitForOwner(d, phone) }
                d.optBoolean("needsKyc") -> {
                    val dr = d.optJSONObject("driver") ?: JSONObject()
                    // Only the token is stored here, not a driver session, before the KYC document
                    // screen opens.
                    saveToken(d.optString("token"))
                    ui.post { startActivity(Intent(this, DocsActivity::class.java).putExtra("mode", "kyc")
                        .putExtra("driverId", dr.optString("driverId")).putExtra("phone", phone)
                        .putExtra("name", dr.optString("name"))); finish() }
                }
                d.optBoolean("needsExtraDoc") -> {
                    val dr = d.optJSONObject("driver") ?: JSONObject()
                    saveToken(d.optString("token"))
                    // Name of the extra document, from the driver's documents.
                    val extraName = dr.optJSONObject("documents")?.optString("additionalDocName") ?: ""
                    ui.post { startActivity(Intent(this, DocsActivity::class.java).putExtra("mode", "extra")
                        .putExtra("driverId", dr.optString("driverId")).putExtra("phone", phone)
                        .putExtra("extraName", extraName)); finish() }
                }
                else -> {
                    // The return inside run exits login() itself, so no session is saved when the
                    // reply has no driver object.
                    val dr = d.optJSONObject("driver") ?: run { fail("Login failed. Try again."); return }
                    saveSession(dr, d.optString("token"))
                    ui.post { goHome() }
                }
            }
        } catch (e: Exception) { fail("No internet. Try again.") }
    }

    // The login is pending the vehicle owner's approval: show the approval code, listen
    // on the socket for the owner's decision and poll as a fallback.
    private fun waitForOwner(d: JSONObject, phone: String, fresh: Boolean = true) {
        // optInt gives 0 when authCode is missing, and resumeWaiting treats a stored 0 as no wait.
        val authCode = d.optInt("authCode")
        waitCode = authCode; waitPhone = phone
        waitTemp = d.optJSONObject("tempDriverData")
        waitKey = d.optString("waitKey")
        waiting = true; finished = false
        // Persist so an app kill / phone restart doesn't lose the wait.
        if (fresh) getSharedPreferences("NativeLoginWait", Context.MODE_PRIVATE).edit()
            .putString("phone", phone).putInt("code", authCode)
            .putLong("at", System.currentTimeMillis())
            .putString("temp", (waitTemp ?: JSONObject()).toString())
            .putString("waitKey", waitKey).apply()
        // Busy stays on for the whole wait, so start() can't begin another login.
        setBusy(true)
        // The first safety-net poll comes 3 s after the wait starts.
        ui.removeCallbacks(pollTick); ui.postDelayed(pollTick, 3000)
        say("Waiting for the vehicle owner to approve...")
        go.text = I18n.tr("WAITING FOR OWNER...")

        // Show the approval code so the driver can tell it to the owner.
        val card = Ui.card(this)
        card.addView(Ui.text(this, "Tell the vehicle owner this code", 14, Ui.GREY))
        card.addView(Ui.text(this, authCode.toString(), 46, Ui.BRAND, true)
            .apply { letterSpacing = 0.22f; gravity = Gravity.CENTER; setPadding(0, dp(10), 0, dp(10)) })
        card.addView(Ui.text(this, "The owner opens the vehicle app, finds your login request and types this code.", 13, Ui.GREY))
        // Insert the card directly below the status line.
        column.addView(card, kotlin.math.max(0, column.indexOfChild(status) + 1), Ui.lp(this, 16))

        try {
            val opts = IO.Options()
            // Websocket is listed first with polling as the fallback, and reconnection lets the
            // socket rejoin after drops.
            opts.transports = arrayOf("websocket", "polling"); opts.reconnection = true
            // A socket left from an earlier wait is closed before the new one replaces it.
            socket?.off(); socket?.disconnect()
            val s = IO.socket("https://api.example", opts)
            socket = s
            s.on(Socket.EVENT_CONNECT) {
                // Runs on every connect, including reconnects, so the wait is registered again
                // after a drop.
                s.emit("driver:await_login_approval", JSONObject().put("driverPhone", phone).put("waitKey", waitKey))
            }
            // Socket callbacks run off the main thread; approved() is synchronized and does its UI
            // work through ui.post.
            s.on("login_approved_by_owner") { args -> (args.firstOrNull() as? JSONObject)?.let { approved(it) } }
            s.on("login_request_failed") { args ->
                val data = args.firstOrNull() as? JSONObject
                // A failure with no payload, or one carrying this wait's code, ends the wait.
                // Failures for other codes are ignored.
                if (data == null || data.optInt("authCode") == authCode) {
                    // Clearing waiting stops both pollTick and pollApproval; finished stays false.
                    waiting = false
                    getSharedPreferences("NativeLoginWait", Context.MODE_PRIVATE).edit().clear().apply()
                    ui.post {
                        setBusy(false); go.text = I18n.tr("VERIFY NUMBER & LOG IN")
                        say(data?.optString("reason", "Owner did not approve. Try again.") ?: "Owner did not approve. Try again.", true)
                    }
                }
            }
            s.connect()
        } catch (e: Exception) { say("Could not connect. Try again.", true); setBusy(false) }
    }

    // Owner approved: save the session and go home.
    @Synchronized
    private fun approved(d: JSONObject) {
        // Example: an event carrying authCode 4821 while waitCode is 7305 returns with no effect.
        // The finished check means the socket and poll paths together save the session only once.
        if (finished || d.optInt("authCode") != waitCode) return
        // Falls back to the temp driver data when the approval has no driver. If neither exists,
        // nothing changes and the wait goes on.
        val dr = d.optJSONObject("driver") ?: waitTemp ?: return
        finished = true; waiting = false
        getSharedPreferences("NativeLoginWait", Context.MODE_PRIVATE).edit().clear().apply()
        // Copy the approval's sessionId onto the driver object so saveSession stores it
        // under 67_driver_sid.
        if (d.optString("sessionId").isNotEmpty() && dr.optString("sessionId").isEmpty())
            dr.put("sessionId", d.optString("sessionId"))
        saveSession(dr, d.optString("token"))
        ui.post { goHome() }
    }

    // Safety-net GET in case the socket missed the event.
    private fun pollApproval() {
        if (!waiting || finished) return
        // Phone and code are copied before the task is queued, so the request uses the values from
        // scheduling time.
        val phone = waitPhone
        val code = waitCode
        ioExecutor.execute {
            try {
                // The HTTP status is ignored and only the approved flag in the body counts. Errors
                // are swallowed, and the next tick tries again.
                val (_, body) = http("GET", "/api/driver/login-approval?phone=$phone&authCode=$code&waitKey=$waitKey", null)
                val d = JSONObject(body)
                if (d.optBoolean("approved")) approved(d)
            } catch (_: Exception) {}
        }
    }

    private fun saveToken(token: String) {
        // commit() writes synchronously, so the token is stored before the document screen starts.
        if (token.isNotEmpty()) getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .edit().putString("67_app_token", token).commit()
    }

    private fun saveSession(driver: JSONObject, token: String) {
        // New session: stop the previous session's GPS and bubble services.
        try {
            // Wrapped in try so a failure stopping either service doesn't block saving the new
            // session.
            stopService(Intent(this, LocationService::class.java))
            stopService(Intent(this, FloatingBubbleService::class.java))
        } catch (_: Exception) {}
        val ed = getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .remove("native_logged_out")
        ed.putString("67_driver_session", driver.toString())
        // An empty token leaves any token already stored in place.
        if (token.isNotEmpty()) ed.putString("67_app_token", token)
        if (driver.optString("sessionId").isNotEmpty()) ed.putString("67_driver_sid", driver.optString("sessionId"))
        // A synchronous commit, so the session is on disk before goHome, posted after this call,
        // opens the home screen.
        ed.commit()
    }

    private fun goHome() {
        PushSync.sync(this)
        // finish() in the next line drops the login screen from the back stack after home opens.
        startActivity(Intent(this, NativeHomeActivity::class.java))
        finish()
    }

    /** Tiny sync HTTPS helper (caller-thread). */
    private fun http(method: String, path: String, json: String?): Pair<Int, String> {
        val conn = URL("https://api.example" + path).openConnection() as HttpURLConnection
        // Connect and read times over 8 s and 15 s throw; login() shows that as "No internet" and
        // polls just skip a tick.
        conn.requestMethod = method; conn.connectTimeout = 8000; conn.readTimeout = 15000
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        // A body is written only when json is given, so GET requests send none.
        if (json != null) { conn.doOutput = true; conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) } }
        val code = conn.responseCode
        // Statuses of 400 and above read the error stream. If that stream is null, the body
        // becomes empty, and the callers' JSON parse then throws.
        val s = (if (code >= 400) conn.errorStream else conn.inputStream)
        val body = s?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        conn.disconnect(); return code to body
    }
}
