/*
 * Runs a hosted payment checkout in a WebView and reports the outcome to the caller as an activity
 * result. The session and mode come from intent extras, and a session that fails the format check
 * finishes at once with no result set, which the caller receives as cancelled. An inline page
 * loads the checkout script and starts checkout with the quoted session. Its promise callbacks
 * reach the JavaScript bridge, where done sets RESULT_OK and failed sets RESULT_CANCELED before
 * finishing. Navigations go to UpiLinkHandler, and start and stop are reported to AppForeground.
 */
package com.bradatec.driver.screens

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.bradatec.driver.engine.AppForeground
import com.bradatec.driver.ui.Theme
import com.bradatec.driver.ui.Ui
import org.json.JSONObject

/**
 * Cashfree hosted checkout - loads the official Cashfree JS SDK in a WebView and
 * returns RESULT_OK on completion, RESULT_CANCELED on failure or back.
 */
class CheckoutActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var spin: ProgressBar

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Theme.bars(this, Ui.PAGE)
        val session = intent.getStringExtra("session") ?: ""
        // Any value other than exactly "production", including a missing extra, selects sandbox.
        val mode = if (intent.getStringExtra("mode") == "production") "production" else "sandbox"
        // It accepts 10 to 400 characters of letters, digits and _ - + = / . only, so a
        // 9-character session or an empty default finishes here.
        if (!session.matches(Regex("[A-Za-z0-9_\\-+=/.]{10,400}"))) { finish(); return }

        val root = FrameLayout(this).apply { setBackgroundColor(Ui.PAGE); fitsSystemWindows = true }
        web = WebView(this).apply { setBackgroundColor(Ui.PAGE) }
        spin = ProgressBar(this)
        root.addView(web, FrameLayout.LayoutParams(-1, -1))
        // Added after the WebView, so the wrap-sized spinner draws centred on top of it.
        root.addView(spin, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        setContentView(root)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Lets page script open windows without a user gesture.
            javaScriptCanOpenWindowsAutomatically = true
        }
        // Bridge methods run on a WebView background thread, so each one posts setResult and
        // finish to the UI thread. The name "App67" must match the calls in the page script.
        web.addJavascriptInterface(object {
            @JavascriptInterface fun done() { runOnUiThread { setResult(Activity.RESULT_OK); finish() } }
            @JavascriptInterface fun failed(m: String?) { runOnUiThread { setResult(Activity.RESULT_CANCELED); finish() } }
        }, "App67")
        web.webViewClient = object : WebViewClient() {
            // Whatever the handler returns decides the outcome: true stops the WebView from
            // loading the URL, and false lets it load.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean =
                com.bradatec.driver.UpiLinkHandler.handle(v.context, req.url.toString())
            // The spinner shows for every page load and hides when that load finishes.
            override fun onPageStarted(v: WebView, url: String?, f: android.graphics.Bitmap?) { spin.visibility = View.VISIBLE }
            override fun onPageFinished(v: WebView, url: String?) { spin.visibility = View.GONE }
        }
        // mode is only 'production' or 'sandbox' (chosen above), quote it
        // anyway. session is safe-charset only (regex-gated above).
        val html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>" +
            "<script src='https://sdk.cashfree.com/js/v3/cashfree.js'></script></head>" +
            "<body style='background:#14111F;margin:0'><script>" +
            "window.onload=function(){try{var cf=Cashfree({mode:" + JSONObject.quote(mode) + "});" +
            "cf.checkout({paymentSessionId:" + JSONObject.quote(session) + ",redirectTarget:'_modal'})" +
            ".then(function(){App67.done();});}catch(e){App67.failed(String(e));}};</script></body></html>"
        // Passing a base URL gives the inline page that https origin instead of a data: origin.
        web.loadDataWithBaseURL("https://driver.company.example", html, "text/html", "UTF-8", null)
    }

    override fun onStart() { super.onStart(); AppForeground.onStart(this) }
    override fun onStop() { super.onStop(); AppForeground.onStop(this) }

    @Deprecated("kept simple")
    override fun onBackPressed() { setResult(Activity.RESULT_CANCELED); finish() }

    override fun onDestroy() {
        // If onCreate returned early at the session check, web was never initialised and this
        // access throws. The catch absorbs that, so super.onDestroy still runs.
        try { (web.parent as? ViewGroup)?.removeView(web); web.destroy() } catch (_: Exception) {}
        super.onDestroy()
    }
}
