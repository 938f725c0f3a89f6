/*
 * ask is the single entry point. It resumes any pending ApkUpdater work, applies the throttle kept
 * in lastAsk, then fetches version info on a background thread and posts the chosen dialog to the
 * main thread. A forced update takes precedence over an optional one, and both routes hand the
 * download to ApkUpdater.start.
 */
package com.bradatec.driver.engine

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.I18n

import java.net.HttpURLConnection
import java.net.URL

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/** Startup app-update flow. The version check runs at most once per 10 minutes unless
 *  [again] resets the throttle. A forced update offers "Update now" or closing the app;
 *  an optional one offers "Update now" or "Later". A failed forced download shows the
 *  forced prompt again. */
object Updates {
    private var lastAsk: Long = 0

    @JvmStatic fun again() { lastAsk = 0 }

    @JvmStatic
    fun ask(a: Activity) {
        // Resuming runs before the throttle check, so it happens on every call.
        ApkUpdater.resume(a)
        // 10 * 60 * 1000L is 600000 ms. For example, a call five minutes after the last check
        // returns right after the resume.
        if (System.currentTimeMillis() - lastAsk < 10 * 60 * 1000L) return
        // The timestamp is set before the request, so a failed check also starts a new 10-minute
        // window.
        lastAsk = System.currentTimeMillis()
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val cx = URL("https://api.example/api/app-version?app=driver&v=67")
                    .openConnection() as HttpURLConnection
                cx.connectTimeout = 6000; cx.readTimeout = 8000
                cx.setRequestProperty("Cache-Control", "no-cache")
                val j = JSONObject(cx.inputStream.bufferedReader().use { it.readText() })
                cx.disconnect()
                // A reply without success true shows no dialog.
                if (!j.optBoolean("success")) return@Thread
                val force = j.optBoolean("forceUpdate")
                val avail = j.optBoolean("updateAvailable")
                val url = j.optString("updateUrl")
                val latestName = j.optString("latestName")
                // Each dialog is skipped if the activity is finishing by the time the posted block
                // runs.
                if (force) { main.post { if (!a.isFinishing) force(a, j.optString("message"), url) }; return@Thread }
                if (avail) { main.post { if (!a.isFinishing) offer(a, url, latestName) }; return@Thread }
            } catch (_: Exception) { /* failed checks are ignored */ }
        }.start()
    }
    private fun open(a: Activity, url: String) {
        ApkUpdater.start(a, url)
    }
    private fun offer(a: Activity, url: String, name: String) {
        Dialogs.confirm(a,
            I18n.tr("A new version of the app is available. Download it now, or do it later.") + (if (name.isNotEmpty()) "\n\n" + I18n.tr("New version") + ": " + name else ""),
            "Update now", "Later", "New version available", false) { open(a, url) }
    }
    private fun force(a: Activity, message: String, url: String) {
        Dialogs.confirm(a,
            if (message.isNotEmpty()) message else "A new version of the app is out. Please update to continue.",
            "Update now", "Close app", "Update needed", false,
            onNo = { a.finishAffinity() },
            onYes = {
                // If the download fails, show the forced prompt again so the driver can retry.
                ApkUpdater.start(a, url) { force(a, message, url) }
            })
    }
}
