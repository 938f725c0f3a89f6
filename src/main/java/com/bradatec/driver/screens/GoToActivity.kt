/*
 * A settings screen that stores one preferred drop point plus an on/off flag in SharedPreferences,
 * with static helpers other code can call to check the flag and measure distance to that point.
 * draw() rebuilds the whole body from the stored values each time. Every change (toggle, save,
 * remove) writes the preferences first and then calls draw() again. The point comes either from
 * the newest last-known fix or from a Nominatim address search run through bg, whose callback
 * passes the result to save. Coordinates are stored as raw long bits because SharedPreferences has
 * no double type.
 */
package com.bradatec.driver.screens

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.Ui
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

/**
 * "Go-To" — a preferred drop location (e.g. home). When enabled, ride requests
 * whose drop is within 5 km of it are marked "Towards home" and shown first.
 *
 * Stored in the NativeState SharedPreferences:
 *   goto_lat (double bits), goto_lng (double bits), goto_on (bool), goto_name.
 */
class GoToActivity : BaseScreen() {

    override val title = "Go-To (home)"
    override val needsLogin = false

    companion object {
        private const val PREFS_NAME = "NativeState"
        const val RADIUS_KM = 5.0
        /** True if Go-To is enabled AND a destination has been set. */
        @JvmStatic
        fun on(c: Context) = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("goto_on", false) && c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).contains("goto_lat")
        /** Distance in km from (lat,lng) to the saved go-to point. */
        @JvmStatic
        fun km(c: Context, lat: Double, lng: Double): Double {
            // Uses a flat-earth approximation: the latitude difference in degrees, the longitude
            // difference scaled by cos(lat), then 111 km per degree. For example, a point 0.01°
            // due north gives 0.01 * 111 = 1.11 km. With nothing saved, both coordinates read back
            // as bits 0, so on() is what separates a real point from that default.
            val p = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val dLat = lat - java.lang.Double.longBitsToDouble(p.getLong("goto_lat", 0L))
            val dLng = (lng - java.lang.Double.longBitsToDouble(p.getLong("goto_lng", 0L))) * Math.cos(Math.toRadians(lat))
            return Math.sqrt(dLat * dLat + dLng * dLng) * 111.0
        }
    }

    private fun prefs() = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

    override fun onReady() { draw() }

    private fun draw() {
        body.removeAllViews()
        // Same rule as the companion on(): the flag only counts when a point exists.
        val hasDest = prefs().contains("goto_lat")
        val on = prefs().getBoolean("goto_on", false) && hasDest

        val status = Ui.card(this)
        status.addView(Ui.text(this, "Home", 13, Ui.GREY))
        status.addView(Ui.text(this, if (hasDest) (prefs().getString("goto_name", "Saved place") ?: "Saved place") else "Not set yet", 20, Ui.INK, true))
        status.addView(Ui.text(this, "Go-To is " + (if (on) "ON" else "OFF"), 15, if (on) Ui.BRAND else Ui.GREY, true).apply { setPadding(0, Ui.dp(this@GoToActivity, 8), 0, 0) })
        body.addView(status, Ui.lp(this, 4))

        body.addView(Ui.text(this, "When Go-To is on, ride requests that end within 5 km of home are marked \"Towards home\" and shown first. You still choose which rides to accept.", 13, Ui.GREY).apply { setPadding(Ui.dp(this@GoToActivity, 4), Ui.dp(this@GoToActivity, 12), 0, Ui.dp(this@GoToActivity, 8)) })

        body.addView(Ui.button(this, if (on) "Turn Go-To OFF" else "Turn Go-To ON", if (on) Ui.CARD else Ui.BRAND, if (on) Ui.INK else Ui.BRANDINK) {
            // Refuses to toggle with no point saved, so the button alone cannot turn Go-To on
            // without a destination.
            if (!hasDest) { toast("Set your home place first."); return@button }
            // Writes the inverse of the state captured when the screen was drawn, then redraws so
            // labels and colours match the new value.
            prefs().edit().putBoolean("goto_on", !on).apply(); draw()
        }, Ui.lp(this, 8, Ui.dp(this, 56)))

        body.addView(Ui.button(this, "Use my current location as home", Ui.CARD, Ui.INK) { useHere() }, Ui.lp(this, 12, Ui.dp(this, 56)))
        body.addView(Ui.button(this, "Search an address", Ui.CARD, Ui.INK) {
            // Queries shorter than three characters are dropped without any message.
            Dialogs.input(this, "Home address", "Area, city", false, "Search") { q -> if (q.length >= 3) search(q) }
        }, Ui.lp(this, 12, Ui.dp(this, 56)))

        if (hasDest) body.addView(Ui.button(this, "Remove home", Ui.RED, Ui.RED) {
            // Clears all three point keys and forces the flag off, so on() returns false
            // afterwards.
            prefs().edit().remove("goto_lat").remove("goto_lng").remove("goto_name").putBoolean("goto_on", false).apply(); draw()
        }, Ui.lp(this, 12, Ui.dp(this, 52)))
    }

    private fun save(lat: Double, lng: Double, name: String) {
        // Raw long bits here pair with longBitsToDouble in km(). Saving any point always switches
        // Go-To on.
        prefs().edit().putLong("goto_lat", java.lang.Double.doubleToRawLongBits(lat)).putLong("goto_lng", java.lang.Double.doubleToRawLongBits(lng)).putString("goto_name", name).putBoolean("goto_on", true).apply()
        toast("Home saved. Go-To is ON.")
        draw()
    }

    private fun useHere() {
        // Reading location without permission throws SecurityException, which is caught below and
        // shown as a toast.
        try {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            var best: Location? = null
            // Keeps the fix with the latest time across enabled providers. Providers that return
            // null are skipped.
            for (p in lm.getProviders(true)) lm.getLastKnownLocation(p)?.let { if (best == null || it.time > best!!.time) best = it }
            val l = best ?: run { toast("Location is not available yet. Try again in a moment."); return }
            save(l.latitude, l.longitude, "Current location")
        } catch (e: SecurityException) { toast("Location permission is needed.") }
    }

    private fun search(q: String) {
        bg({
            // limit=1 asks for only the top match.
            val c = URL("https://nominatim.openstreetmap.org/search?format=json&limit=1&q=" + enc(q)).openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 10000; c.setRequestProperty("User-Agent", "ExampleRideClient")
            val t = c.inputStream.bufferedReader().use { it.readText() }; c.disconnect(); t
        }) { t ->
            val arr = try { JSONArray(t) } catch (e: Exception) { JSONArray() }
            // A response that fails to parse is treated as an empty array, so it shows the same
            // not-found toast.
            if (arr.length() == 0) toast("Address not found. Try a bigger area name.") else {
                val o = arr.getJSONObject(0)
                // Keeps the first two comma parts of display_name, for example "A, B, C" becomes
                // "A, B". If display_name is absent, the query is used instead.
                save(o.getDouble("lat"), o.getDouble("lon"), o.optString("display_name", q).split(",").take(2).joinToString(","))
            }
        }
    }
}
