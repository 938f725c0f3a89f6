/*
 * Walks the user through the items in Perms and then hands off to NativeHomeActivity. draw
 * rebuilds the status list from the live permission state, and step drives the flow: one batched
 * runtime request, then one settings screen per missing special item, then a final prompt. The
 * asked, waitingSettings and tried fields carry progress across the trips out to the system dialog
 * and settings screens. Every exit goes through done, and the skip paths first record the time
 * with Perms.skip.
 */
package com.bradatec.driver.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.bradatec.driver.NativeHomeActivity
import com.bradatec.driver.engine.AppForeground

// One screen that asks for everything the app needs.
class PermissionActivity : Activity() {

    /**
     * Set once the batched runtime request has been made in the current run, so later step calls
     * go straight to the special items instead of asking again.
     */
    private var asked = false
    /**
     * True only while a settings screen opened by step is in front, so onResume continues the flow
     * once on return.
     */
    private var waitingSettings = false
    private val tried = HashSet<String>()   // the special ones we already opened

    private lateinit var list: LinearLayout
    private lateinit var go: TextView

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Theme.bars(this, Ui.PAGE)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(20))
            setBackgroundColor(Ui.PAGE)
            fitsSystemWindows = true
        }

        root.addView(Ui.text(this, "Allow what the app needs", 26, Ui.INK, true))
        root.addView(Ui.text(this,
            "Allow everything once now, so the app never stops to ask in the middle of your work.",
            14, Ui.GREY).apply { setPadding(0, dp(6), 0, dp(14)) })

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Height 0 with weight 1 gives the scrolling list the leftover space, so the button and
        // the Not now link stay on screen however long the list gets.
        root.addView(ScrollView(this).apply { addView(list) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        go = Ui.button(this, "ALLOW ALL") { allowAll() }
        root.addView(go, Ui.lp(this, 12, dp(58)))

        root.addView(Ui.text(this, "Not now", 15, Ui.GREY, true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(4))
            setOnClickListener { Perms.skip(this@PermissionActivity); done() }
        })

        setContentView(root)
        draw()
    }

    override fun onStart() { super.onStart(); AppForeground.onStart(this) }
    override fun onStop() { super.onStop(); AppForeground.onStop(this) }

    override fun onResume() {
        super.onResume()
        draw()
        // Came back from the phone settings screen. Move on to whatever is
        // still missing.
        if (waitingSettings) { waitingSettings = false; step() }
    }

    private fun draw() {
        list.removeAllViews()
        for (item in Perms.ITEMS) {
            // Specials that do not apply on this Android version are hidden, matching Perms.ok,
            // which counts them as granted.
            if (item.special.isNotEmpty() && !Perms.specialApplies(item.special)) continue
            val ok = Perms.ok(this, item)

            val row = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = Ui.round(this@PermissionActivity, Ui.CARD, 16)
                setPadding(dp(14), dp(12), dp(14), dp(12))
            }
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(Ui.text(this@PermissionActivity, item.title, 15, Ui.INK, true))
                addView(Ui.text(this@PermissionActivity, item.why, 12, Ui.GREY)
                    .apply { setPadding(0, dp(2), 0, 0) })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val mark = Ui.text(this, if (ok) "\u2713" else "!", 18,
                if (ok) Color.parseColor("#16A34A") else Ui.BRAND, true)
                .apply { gravity = Gravity.CENTER; setPadding(dp(12), 0, 0, 0) }
            row.addView(mark)
            list.addView(row, Ui.lp(this, 8))
        }
        // The button only changes its label here. Its click still runs allowAll, and step then
        // finds nothing missing and calls done at once.
        if (Perms.missing(this).isEmpty()) go.text = I18n.tr("CONTINUE")
    }

    private fun allowAll() {
        // Reset so repeated taps start over even if it was tapped before.
        tried.clear(); asked = false
        step()
    }

    // One step at a time. Ask the runtime ones all at once first. Then send
    // the user to the phone settings screen one by one for the ones that
    // can't be asked in code.
    private fun step() {
        val missing = Perms.missing(this)
        if (missing.isEmpty()) { done(); return }

        if (!asked) {
            asked = true
            // Only items without a special are asked here. Names already granted and duplicates
            // are dropped, so on API 30 the Notifications item adds nothing because runtimeOf
            // filters out POST_NOTIFICATIONS.
            val runtime = missing
                .filter { it.special.isEmpty() }
                .flatMap { Perms.runtimeOf(it) }
                .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                .distinct()
            if (runtime.isNotEmpty()) {
                // onRequestPermissionsResult looks for 7100 to resume the flow. The return leaves
                // the special items for that next step call.
                requestPermissions(runtime.toTypedArray(), 7100)
                return
            }
        }

        // missing keeps the ITEMS order, so the screens come up as overlay, then battery, then
        // fullscreen, and tried limits each one to once per run.
        val special = missing.firstOrNull { it.special.isNotEmpty() && it.special !in tried }
        if (special != null) {
            tried.add(special.special)
            try {
                val intent = when (special.special) {
                    "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName"))
                    "battery" -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"))
                    // On Android 14 and above this gets its own screen. On the
                    // older ones, open the app info screen instead.
                    else -> if (Build.VERSION.SDK_INT >= 34)
                        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:$packageName"))
                    else
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName"))
                }
                // Set before leaving, so onResume knows to call step when the user comes back.
                waitingSettings = true
                Dialogs.notify(this, "Allow \"${special.title}\" on the next screen, then come back.")
                startActivity(intent)
                return
            } catch (_: Exception) {
                // The screen could not be opened. Skip it and keep going.
                waitingSettings = false
                // The failed item is already in tried, so this call moves on to the next special,
                // and the recursion stops once all of them have been tried.
                step()
                return
            }
        }

        // Still missing some and we ran out of things to do.
        Dialogs.confirm(this,
            "Some permissions are still off, so some parts of the app may not work. " +
            "Open the phone settings to allow them?",
            "Open settings", "Not now", "Permissions", false,
            { Perms.skip(this); done() },
            {
                // The skip is recorded before leaving, so needAsk stays false for 12 hours whether
                // or not the settings screen opens.
                Perms.skip(this)
                try {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")))
                } catch (_: Exception) {}
                done()
            })
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        // The individual results are not read. draw and step recheck the real state, and denied
        // permissions stay missing until the final prompt.
        if (code == 7100) { draw(); step() }
    }

    private fun done() {
        val next = Intent(this, NativeHomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The launching intent's extras and data are passed on, so whatever opened this screen
        // still reaches NativeHomeActivity.
        intent?.extras?.let { next.putExtras(it) }
        next.data = intent?.data
        startActivity(next)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { Perms.skip(this); done() }

    private fun dp(v: Int) = Ui.dp(this, v)
}
