/*
 * There are two entry points. goOffline acts at once and only on local state. forceLogout defers
 * to a server check and calls reallyLogout only when the server confirms the session is invalid.
 * Both end the same way: they write flags into the CapacitorStorage preferences, clear
 * OfferCenter, save a notice into NativeState and stop the bubble and location services. All of
 * this work uses the application context.
 */
package com.bradatec.driver.engine

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.bradatec.driver.FloatingBubbleService
import com.bradatec.driver.LocationService
import com.bradatec.driver.NativeAuth

import java.net.HttpURLConnection
import java.net.URL

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Takes the local driver session offline or logs it out when the server reports it
 * is no longer valid, and stops the native services that keep the driver online.
 */
object SessionGuard {

    private fun stopServices(c: Context) {
        // Each service is stopped in its own try, so a failure on the first does not prevent
        // stopping the second.
        try { c.stopService(Intent(c, FloatingBubbleService::class.java)) } catch (_: Exception) {}
        try { c.stopService(Intent(c, LocationService::class.java)) } catch (_: Exception) {}
    }

    private fun notice(c: Context, m: String?) {
        // A null or empty message leaves any earlier notice in place.
        if (!m.isNullOrEmpty()) {
            c.getSharedPreferences("NativeState", Context.MODE_PRIVATE)
                .edit().putString("notice", m).apply()
        }
    }

    /** Marks the driver offline locally only (nothing is sent to the server), clears pending
     *  offers, stores the optional notice and stops the native services. */
    @JvmStatic
    fun goOffline(c: Context, message: String?) {
        val a = c.applicationContext
        a.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .putBoolean("native_driver_online", false)
            .putString("driver_persistent_online_state", "false")
            .apply()
        OfferCenter.clear()
        notice(a, message)
        stopServices(a)
    }

    /** After a short delay, asks the server whether the session is still valid; only if it
     *  answers successfully with valid=false is the driver logged out. Errors keep the session. */
    @JvmStatic
    fun forceLogout(c: Context, message: String?) {
        val a = c.applicationContext
        // The check waits 1.5 s on the main looper and then moves to a new thread, because network
        // access is not allowed on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({
            Thread {
                try {
                    val prefs = a.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                    // With no stored session there is nothing to log out, so the thread ends
                    // without making a request.
                    val sess = prefs.getString("67_driver_session", null) ?: return@Thread
                    // A session without driverId yields an empty string here, not an exception.
                    val dId = JSONObject(sess).optString("driverId")
                    val sid = NativeAuth.sessionId(a)
                    val cx = URL("https://api.example/api/driver/session-valid?driverId=${Uri.encode(dId)}&sessionId=${Uri.encode(sid)}")
                        .openConnection() as HttpURLConnection
                    cx.connectTimeout = 6000; cx.readTimeout = 8000
                    NativeAuth.apply(cx, a)
                    // Error responses are still read, from errorStream, so their JSON can be
                    // parsed. An empty body makes JSONObject throw, which lands in the catch and
                    // keeps the session.
                    val txt = (if (cx.responseCode >= 400) cx.errorStream else cx.inputStream)?.bufferedReader()?.use { it.readText() } ?: ""
                    cx.disconnect()
                    val j = JSONObject(txt)
                    // valid defaults to true, so a reply that omits it, or has success false,
                    // never logs out. Only a reply like {"success":true,"valid":false} leads to a
                    // logout.
                    if (j.optBoolean("success") && !j.optBoolean("valid", true)) {
                        // The logout is posted back to the main thread.
                        Handler(Looper.getMainLooper()).post { reallyLogout(a, message) }
                    }
                } catch (_: Exception) { /* re-check errored -> ignore, keep the session */ }
            }.start()
        }, 1500)
    }

    /** Wipes the stored session and auth values, marks the driver logged out and offline,
     *  clears pending offers, stores the notice and stops the native services. */
    private fun reallyLogout(c: Context, message: String?) {
        val a = c.applicationContext
        // The session is removed under both its plain key and its prefixed key, and the online
        // flag is reset as both a boolean and a string.
        a.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .remove("67_driver_session")
            .remove("CapacitorStorage.67_driver_session")
            .remove("67_app_token")
            .remove("67_driver_sid")
            .putBoolean("native_logged_out", true)
            .putBoolean("native_driver_online", false)
            .putString("driver_persistent_online_state", "false")
            .apply()
        OfferCenter.clear()
        // A null message falls back to the built-in text, so reallyLogout always stores a notice,
        // unlike goOffline.
        notice(a, message ?: "You were logged out because this account was opened on another phone.")
        stopServices(a)
    }
}
