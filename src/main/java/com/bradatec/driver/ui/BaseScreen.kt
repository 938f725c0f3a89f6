/*
 * Base activity that reads the stored driver session, builds a header with a back button and title
 * above a scrolling content column, then hands control to the subclass's onReady. Subclasses call
 * bg with work such as http. The work runs on a single background thread, and its result is posted
 * back to the main thread. The executor lives as long as the activity and is shut down in
 * onDestroy. Back presses from the system or the header arrow go to Back.press.
 */
package com.bradatec.driver.ui

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import com.bradatec.driver.NativeAuth
import com.bradatec.driver.engine.AppForeground
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Shared chrome for the smaller screens: header + content column + background work.
 */
abstract class BaseScreen : Activity() {
    /**
     * Assigned in onCreate before onReady runs, so subclasses add their views here.
     */
    protected lateinit var body: LinearLayout
    protected val ui = Handler(Looper.getMainLooper())
    /**
     * One thread, so background jobs run one at a time in the order they are submitted.
     */
    protected val io: ExecutorService = Executors.newSingleThreadExecutor()
    abstract val title: String
    abstract fun onReady()
    /** Screens that may be opened without a logged-in driver override this. */
    protected open val needsLogin = true

    protected var driverId: String = ""
    protected var session: JSONObject = JSONObject()

    /** One consistent back behaviour for EVERY screen in the app — see [Back]. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = Back.press(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.bars(this, Ui.PAGE)
        // This must run before the login check below, which reads driverId.
        readSession()

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.PAGE); fitsSystemWindows = true }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Ui.dp(this@BaseScreen, 8), Ui.dp(this@BaseScreen, 4), Ui.dp(this@BaseScreen, 8), Ui.dp(this@BaseScreen, 4))
            addView(Ui.text(this@BaseScreen, "←", 22, Ui.INK, true).apply { gravity = Gravity.CENTER; background = Neo.round(this@BaseScreen); setOnClickListener { onBackPressed() }; Neo.pressable(this) },
                LinearLayout.LayoutParams(Ui.dp(this@BaseScreen, 56), Ui.dp(this@BaseScreen, 56)))
            addView(Ui.text(this@BaseScreen, title, 20, Ui.INK, true).apply { setPadding(Ui.dp(this@BaseScreen, 8), 0, 0, 0) })
        })
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(this@BaseScreen, 14), Ui.dp(this@BaseScreen, 6), Ui.dp(this@BaseScreen, 14), Ui.dp(this@BaseScreen, 28)) }
        // Height 0 with weight 1 makes the scroll view fill the space left under the header.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)

        // The return means onReady never runs with an empty driverId unless needsLogin is
        // overridden to false.
        if (driverId.isEmpty() && needsLogin) { toast("Please log in first"); finish(); return }
        onReady()
    }

    override fun onStart() { super.onStart(); AppForeground.onStart(this) }
    override fun onStop() { super.onStop(); AppForeground.onStop(this) }

    override fun onDestroy() { super.onDestroy(); io.shutdownNow() }

    private fun readSession() {
        // Locations are tried in order, and the first one that yields a non-empty id stops the
        // search.
        val attempts = arrayOf(
            arrayOf("${packageName}_preferences", "67_driver_session"),
            arrayOf("CapacitorStorage", "67_driver_session"),
            arrayOf("CapacitorStorage", "CapacitorStorage.67_driver_session")
        )
        for ((file, key) in attempts) {
            try {
                val raw = getSharedPreferences(file, MODE_PRIVATE).getString(key, null)
                if (raw.isNullOrEmpty()) continue
                session = JSONObject(raw)
                // The id falls back from driverId to id to phone. Example: {"id":"d7"} gives "d7".
                driverId = session.optString("driverId", session.optString("id", session.optString("phone", ""))).trim()
                if (driverId.isNotEmpty()) return
            } catch (e: Exception) { /* try next */ }
        }
    }

    protected fun toast(m: String) = Dialogs.notify(this, m)

    /** Run work off the UI thread; never crash the app on a network error. */
    protected fun <T> bg(work: () -> T, done: (T) -> Unit) {
        io.execute {
            // Results are dropped if the activity is finishing. Any exception from work, such as
            // an IOException from http, becomes a generic toast.
            try { val r = work(); ui.post { if (!isFinishing) done(r) } }
            catch (e: Exception) { ui.post { if (!isFinishing) toast("No internet or server problem. Try again.") } }
        }
    }

    /** Returns Pair(httpStatus, bodyText). */
    protected fun http(method: String, path: String, json: String? = null): Pair<Int, String> {
        // The path is appended to a fixed base, so it must begin with "/".
        val conn = (URL("https://api.taxi.example" + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 8000; readTimeout = 12000
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // This runs before any body is written, because HttpURLConnection rejects header
            // changes once output has started.
            NativeAuth.apply(this, this@BaseScreen)
            if (json != null) { doOutput = true; outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) } }
        }
        val code = conn.responseCode
        // Status 400 and above is read from the error stream, so callers receive codes like 404 as
        // values instead of exceptions. A null stream yields "".
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        conn.disconnect()
        return Pair(code, text)
    }

    /**
     * Percent-encodes a value for safe use inside a query string.
     */
    protected fun enc(v: String) = Uri.encode(v)
}
