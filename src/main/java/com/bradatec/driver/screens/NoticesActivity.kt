/*
 * Shows the notices stored as a JSON array in the NativeNotices preferences, newest first, as
 * cards with title, message and time, and clears the unread flag when the screen opens.
 */
package com.bradatec.driver.screens

import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Ui
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

// Lists the notices saved in preferences and marks them as read.
class NoticesActivity : BaseScreen() {
    override val title = "Notifications"
    override fun onReady() {
        val prefs = getSharedPreferences("NativeNotices", MODE_PRIVATE)
        // A missing or malformed list yields an empty array, which shows "No notices yet."
        val arr = try { JSONArray(prefs.getString("list", "[]")) } catch (e: Exception) { JSONArray() }
        // The flag is cleared before the empty check, so opening the screen marks everything read
        // even when there are no notices.
        prefs.edit().putBoolean("unread", false).apply()
        if (arr.length() == 0) { body.addView(Ui.text(this, "No notices yet.", 15, Ui.GREY)); return }
        // Newest first.
        for (i in arr.length() - 1 downTo 0) {
            val o = arr.getJSONObject(i)
            val c = this
            val card = Ui.card(c).apply {
                addView(Ui.text(c, o.optString("title"), 15, Ui.BRAND, true))
                addView(Ui.text(c, o.optString("message"), 14, Ui.INK))
                // A missing time reads as 0, which formats as the epoch start in the device time
                // zone.
                addView(Ui.text(c, SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date(o.optLong("time"))), 11, Ui.GREY))
            }
            body.addView(card, Ui.lp(c, 8))
        }
    }
}
