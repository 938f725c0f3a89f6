/*
 * Fetches the driver's accept, decline and cancel-after-accept counts with a background GET, then
 * fills the screen body with a row of three stat cards followed by a tip card. The callback parses
 * the second element of the response pair as JSON, and any missing or unreadable data shows as
 * zeros.
 */
package com.bradatec.driver.screens

import android.widget.LinearLayout
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Ui
import org.json.JSONObject

/** Acceptance analytics. */
class AnalyticsActivity : BaseScreen() {
    override val title = "Performance"

    override fun onReady() {
        bg({ http("GET", "/api/analytics/driver/" + enc(driverId)) }) { r ->
            val analytics = (try { JSONObject(r.second).optJSONObject("analytics") } catch (_: Exception) { null }) ?: JSONObject()
            val accepted = analytics.optInt("acceptCount")
            val declined = analytics.optInt("declineCount")
            val cancelAfter = analytics.optInt("cancelAfterAcceptCount")

            val row = LinearLayout(this)
            // Each triple is destructured as label, value and colour, so the element order must
            // stay in that sequence.
            listOf(Triple("Accepted", accepted, Ui.GREEN), Triple("Declined", declined, Ui.GREY), Triple("Cancelled after accept", cancelAfter, Ui.RED)).forEach { (label, value, color) ->
                val card = Ui.card(this).apply {
                    addView(Ui.text(this@AnalyticsActivity, value.toString(), 28, color, true))
                    addView(Ui.text(this@AnalyticsActivity, label, 12, Ui.GREY))
                }
                // Width 0 with weight 1 splits the row equally among the three cards; every card,
                // the last included, gets an 8dp end margin.
                row.addView(card, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = Ui.dp(this@AnalyticsActivity, 8) })
            }
            body.addView(row, Ui.lp(this, 4))

            val info = Ui.card(this).apply {
                addView(Ui.text(this@AnalyticsActivity, "Keep your accept rate high and cancel rarely. Good partners get more rides.", 14, Ui.INK))
            }
            body.addView(info, Ui.lp(this, 12))
        }
    }
}
