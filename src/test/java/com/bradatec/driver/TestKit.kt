package com.bradatec.driver

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Small shared steps for the tests: a stored login, the texts on screen, taps by text, bounded waits. */
object TestKit {
    /** Logs [driverId] in on the stand-in and stores the session as LoginActivity.saveSession does. */
    @JvmStatic
    fun login(c: Context, driverId: String = "D1001"): JSONObject {
        val r = StubServer.post("/sim/login", JSONObject().put("driverId", driverId))
        val driver = r.getJSONObject("driver").put("sessionId", r.getString("sessionId"))
        c.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .putString("67_driver_session", driver.toString())
            .putString("67_app_token", r.getString("token"))
            .putString("67_driver_sid", r.getString("sessionId")).commit()
        return r
    }

    /** Grants the permissions the app asks for, so no permission screen shows. */
    @JvmStatic
    fun grantAll(c: Context) {
        val app = shadowOf(c.applicationContext as android.app.Application)
        for (item in com.bradatec.driver.ui.Perms.ITEMS) app.grantPermissions(*item.runtime.toTypedArray())
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
        val pm = c.getSystemService(android.os.PowerManager::class.java)
        shadowOf(pm).setIgnoringBatteryOptimizations(c.packageName, true)
        // Robolectric has no switch for the full-screen setting: the driver's "Not now" stands in.
        com.bradatec.driver.ui.Perms.skip(c)
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(a: Activity): List<String> = texts(a.window.decorView)

    /** The first view whose text contains [text], or null. */
    fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString().contains(text) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    fun click(a: Activity, text: String) {
        val v = find(a.window.decorView, text) ?: throw AssertionError("No \"$text\" on screen: ${texts(a)}")
        v.performClick(); idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [cond] holds, for at most about [ms] of real time. */
    fun waitUntil(ms: Long = 10000, cond: () -> Boolean): Boolean {
        for (i in 0 until ms / 50) { idle(); if (cond()) return true; Thread.sleep(50) }
        idle(); return cond()
    }
}
