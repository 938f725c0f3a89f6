package com.bradatec.driver.login

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bradatec.driver.ui.Dialogs
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService

/**
 * "Prove the entered number in the app": pick which SIM's number this is, send a short SMS
 * from THAT SIM to the server's gateway number, then poll the server until it reports the check as verified.
 */
class PhoneCheck(
    private val act: Activity,
    private val io: ExecutorService
) {
    interface Callback {
        fun status(message: String, bad: Boolean)
        fun failed(message: String)
        fun verified(token: String)

        /**
         * The check couldn't finish inside the polling window.
         * By default this is reported as a failure.
         */
        fun pending(sessionId: String) {
            failed("The SMS did not reach us in time. Try again.")
        }
    }

    /**
     * Results from the io thread are posted here so the host receives them on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var cb: Callback? = null
    private var pending: (() -> Unit)? = null

    /**
     * @param allowPending when true, a verification not seen right after sending (or within about
     * ten polls) is handed back through [Callback.pending] instead of being reported as a failure.
     */
    fun begin(phone: String, kind: String, purpose: String, callback: Callback, allowPending: Boolean = false) {
        // Each begin replaces the callback and mode for any check still running.
        this.cb = callback
        this.allowPending = allowPending
        cb?.status("Checking...", false)
        io.execute {
            try {
                // Pre-check so we can show a clean "already registered" BEFORE asking for SMS
                // permission, instead of failing at the server after sending.
                val (ac, ab) = http("GET", "/api/phone-verify/available?phone=${URLEncoder.encode(phone, "UTF-8")}&kind=${URLEncoder.encode(kind, "UTF-8")}&purpose=${URLEncoder.encode(purpose, "UTF-8")}", null)
                // This pre-check accepts only 200, while the start call accepts any 2xx.
                if (ac != 200) { fail(msg(ab, "This is not available right now.")); return@execute }
                // Only ask for SMS permission AFTER we know the number isn't already registered
                // (so "already registered" is shown without a wasted permission prompt).
                main.post { needPermissions { chooseSim(phone, kind, purpose) } }
            } catch (e: Exception) {
                fail("No internet. Try again.")
            }
        }
    }

    /** Call from the host's onRequestPermissionsResult; true if consumed. */
    fun onPermissions(code: Int): Boolean {
        // This must match the request code passed to requestPermissions below.
        if (code != 6791) return false
        val ok = act.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
            act.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        // The stored step is cleared first so a repeated result cannot run it twice.
        val nx = pending; pending = null
        if (ok && nx != null) nx() else cb?.failed("SMS permission is needed to prove your number. Allow it and try again.")
        return true
    }

    private fun fail(m: String) { main.post { cb?.failed(m) } }

    private fun needPermissions(next: () -> Unit) {
        val need = listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
            .filter { act.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // needPermissions is called from main.post, so next runs on the main thread.
        if (need.isEmpty()) { next(); return }
        pending = next
        val req = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // READ_PHONE_NUMBERS exists only from API 26. The grant checks cover just the other two
        // permissions.
        if (Build.VERSION.SDK_INT >= 26) req.add(Manifest.permission.READ_PHONE_NUMBERS)
        act.requestPermissions(req.toTypedArray(), 6791)
    }

    private fun chooseSim(phone: String, kind: String, purpose: String) {
        val sims = SmsCheck.sims(act)
        if (sims.size <= 1) {
            val sub = sims.firstOrNull()?.subId ?: -1   // -1 when no SIM is listed
            confirm(phone, kind, purpose, sub, sims.firstOrNull()?.label ?: "this SIM")
            return
        }
        // Multi-SIM: the owner must say which one carries this number.
        Dialogs.choose(
            act, "Which SIM has $phone?",
            sims.map { it.label },
            { cb?.failed("Cancelled.") },
            { i -> confirm(phone, kind, purpose, sims[i].subId, sims[i].label) }
        )
    }

    private fun confirm(phone: String, kind: String, purpose: String, subId: Int, label: String) {
        Dialogs.confirm(
            act,
            "Is $phone the number of $label, and can it send an SMS?\nOne normal SMS will be sent from it (charges may apply).",
            "OK", "Cancel", "Verify $phone", false,
            { cb?.failed("Cancelled.") },
            { send(phone, kind, purpose, subId) }
        )
    }

    private fun send(phone: String, kind: String, purpose: String, subId: Int) {
        cb?.status("Sending the check SMS...", false)
        io.execute {
            try {
                val (c, b) = http("POST", "/api/phone-verify/start",
                    JSONObject().put("phone", phone).put("kind", kind).put("purpose", purpose).toString())
                if (c !in 200..299) { fail(msg(b, "Could not start the check.")); return@execute }
                val o = JSONObject(b)
                val sid = o.optString("sessionId")
                when (SmsCheck.send(act, o.optString("gatewayNumber"), o.optString("smsText"), subId, phone)) {
                    "SENT" -> if (allowPending) afterSent(sid) else poll(sid, phone, 0)   // SMS left the phone -> now confirm server-side
                    "WRONG_SIM" -> fail("This SIM's number is not $phone. Choose the right SIM or number.")
                    // The SMS may still go out late: poll the status first instead of failing,
                    // so an already finished verification never shows a failure.
                    "SENT_UNCONFIRMED" -> poll(sid, phone, 0)
                    "NO_SERVICE" -> fail("No network on this SIM. Check signal / airplane mode, or choose the other SIM.")
                    "NO_PERMISSION" -> fail("SMS permission is needed.")
                    else -> fail("Could not send the SMS. Try again.")
                }
            } catch (e: Exception) { fail("No internet. Try again.") }
        }
    }

    /** allowPending path: check once whether verification already landed, otherwise hand back the session. */
    private fun afterSent(sid: String) {
        try {
            val o = JSONObject(http("GET", "/api/phone-verify/status/$sid", null).second)
            if (o.optString("status") == "VERIFIED") { val tok = o.optString("verifiedToken"); main.post { cb?.verified(tok) }; return }
        } catch (e: Exception) { /* fall through to the pending session */ }
        // A status request that fails or can't be parsed is treated the same as not yet verified.
        main.post { cb?.pending(sid) }
    }

    private var allowPending = false

    private fun poll(sid: String, phone: String, n: Int) {
        main.post { cb?.status("Waiting for the server to see your SMS...", false) }
        // This is checked before the request, so only rounds n = 0..9 query the server in this
        // mode.
        if (allowPending && n >= 10) { main.post { cb?.pending(sid) }; return }   // ~25s elapsed without being seen
        // Not allowPending: keep trying for a normal-carrier hiccup, then give up (~100s).
        if (n > 40) { fail("The SMS did not reach us in time. Is $phone really this SIM's number? Try again."); return }
        try {
            val o = JSONObject(http("GET", "/api/phone-verify/status/$sid", null).second)
            when (o.optString("status")) {
                "VERIFIED" -> { val tok = o.optString("verifiedToken"); main.post { cb?.verified(tok) }; return }
                "EXPIRED" -> { fail("The check expired. Try again."); return }
            }
        } catch (e: Exception) { /* retry */ }
        // If this io thread is interrupted during the sleep, polling stops and no callback is ever
        // made.
        try { Thread.sleep(2500) } catch (e: Exception) { return }
        // Polling recurses instead of looping, so each round adds a stack frame on the io thread.
        // The call counter n runs from 0 to at most 41, giving 42 status requests and about 41 ×
        // 2.5 s ≈ 102 s of sleeping, plus request time.
        poll(sid, phone, n + 1)
    }

    /**
     * Known codes map to fixed texts. Otherwise the server message is used, falling back to def
     * when it is missing, empty, or the body isn't JSON.
     */
    private fun msg(body: String, def: String): String = try {
        val o = JSONObject(body)
        when (o.optString("code")) {
            "PHONE_ALREADY_REGISTERED" -> ALREADY
            "PHONE_NOT_REGISTERED" -> NOT_REGISTERED
            else -> o.optString("message", def).ifEmpty { def }
        }
    } catch (e: Exception) { def }

    private fun http(method: String, path: String, json: String?): Pair<Int, String> {
        val c = (URL("https://api.rides.example" + path).openConnection() as HttpURLConnection)
        // One request can take up to 8 s to connect plus 15 s to read, on top of each poll's 2.5 s
        // sleep.
        c.requestMethod = method; c.connectTimeout = 8000; c.readTimeout = 15000
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        // The body must be written before responseCode is read, because reading it sends the
        // request.
        if (json != null) { c.doOutput = true; c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) } }
        // A network failure throws here, and callers report it as "No internet".
        val code = c.responseCode
        // For 4xx/5xx the body is on errorStream, which may be null, and then the body becomes "".
        val stream = if (code >= 400) c.errorStream else c.inputStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        c.disconnect()
        return code to body
    }

    companion object {
        const val ALREADY = "This number is already registered. Please log in."
        const val NOT_REGISTERED = "This number is not registered. Please sign up."
    }
}
