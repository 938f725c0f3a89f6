/*
 * Holds the fixed list of permission items and decides, per item, whether it is granted on this
 * device. Plain items are checked through their runtime permission names, filtered by Android
 * version. Special items are checked through their own system service calls. missing feeds
 * PermissionActivity, while needAsk and skip use a stored timestamp to hold off asking again after
 * the user declines.
 */
package com.bradatec.driver.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

// One list of everything the app needs.
object Perms {

    private const val FINE = Manifest.permission.ACCESS_FINE_LOCATION
    private const val COARSE = Manifest.permission.ACCESS_COARSE_LOCATION
    private const val NOTIF = Manifest.permission.POST_NOTIFICATIONS

    /**
     * An empty special means the normal prompt. A non-empty value sends the item through
     * specialApplies and the special branch of ok instead of runtime.
     */
    class Item(
        val title: String,
        val why: String,
        val runtime: List<String> = emptyList(),
        // One of: "overlay", "battery", "fullscreen". These do not fit the
        // normal prompt. They need a separate settings screen.
        val special: String = ""
    )

    /**
     * This order is the order rows are drawn in and the order settings screens are opened in.
     */
    val ITEMS = listOf(
        Item("Location",
            "To get ride requests near you and to show your position to the rider.",
            listOf(FINE, COARSE)),
        Item("Notifications",
            "Ride requests and messages, even when the app is closed.",
            listOf(NOTIF)),
        Item("SMS",
            "One check SMS from your SIM proves your mobile number. Nothing else is read.",
            listOf(Manifest.permission.SEND_SMS,
                   Manifest.permission.READ_PHONE_STATE,
                   Manifest.permission.READ_PHONE_NUMBERS)),
        Item("Camera", "For your selfie, taxi plate and documents.",
            listOf(Manifest.permission.CAMERA)),
        Item("Microphone", "For voice notes with the rider and the safety audio recording.",
            listOf(Manifest.permission.RECORD_AUDIO)),
        Item("Display over other apps",
            "So the floating button and the ride request card show while you use other apps.",
            special = "overlay"),
        Item("Run in the background",
            "So ride requests are not missed when the screen is off.",
            special = "battery"),
        Item("Full screen ride requests",
            "So a ride request opens on the lock screen.",
            special = "fullscreen")
    )

    // Runtime permissions that only exist from a given Android version.
    private fun usable(p: String): Boolean = when (p) {
        NOTIF -> Build.VERSION.SDK_INT >= 33
        Manifest.permission.READ_PHONE_NUMBERS -> Build.VERSION.SDK_INT >= 26
        else -> true
    }

    fun runtimeOf(i: Item): List<String> = i.runtime.filter(::usable)

    // Some items do not apply on every phone, so they are not counted as
    // missing either.
    fun specialApplies(s: String): Boolean = when (s) {
        "fullscreen" -> Build.VERSION.SDK_INT >= 34
        "overlay", "battery" -> true
        else -> false
    }

    fun ok(c: Context, i: Item): Boolean {
        if (i.special.isNotEmpty()) {
            // An item that does not apply on this version is reported as granted, so it never
            // appears in missing.
            if (!specialApplies(i.special)) return true
            return when (i.special) {
                "overlay" -> Settings.canDrawOverlays(c)
                "battery" -> (c.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .isIgnoringBatteryOptimizations(c.packageName)
                "fullscreen" -> if (Build.VERSION.SDK_INT >= 34)
                    (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
                else true
                else -> true
            }
        }
        // all on an empty list is true, so an item whose names are all filtered out, such as
        // Notifications on API 30, counts as granted.
        return runtimeOf(i).all {
            c.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Keeps the ITEMS order, so PermissionActivity opens the settings screens in that order.
     */
    fun missing(c: Context): List<Item> = ITEMS.filter { !ok(c, it) }

    // Remembers when the user last skipped this screen.
    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("NativePerms", Context.MODE_PRIVATE)

    fun needAsk(c: Context): Boolean {
        if (missing(c).isEmpty()) return false
        // Asked again once more than half a day has passed since the last skip.
        val skippedAt = prefs(c).getLong("skippedAt", 0L)
        // 12 hours is 43,200,000 ms. With no stored skip the default 0 makes the difference the
        // whole current time, so the first check asks whenever something is missing.
        return System.currentTimeMillis() - skippedAt > 12L * 60 * 60 * 1000
    }

    fun skip(c: Context) {
        // apply updates the in-memory preferences at once and writes to disk later, so a needAsk
        // call right after already sees the new time.
        prefs(c).edit().putLong("skippedAt", System.currentTimeMillis()).apply()
    }
}
