/*
 * Loads the driver's trip history through BaseScreen's bg and http helpers, then on the main
 * thread fills the body with one summary card and one card per trip. A 404 shows a notice instead
 * of the list.
 */
package com.bradatec.driver.screens

import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Ui
import org.json.JSONArray
import org.json.JSONObject

class TripsActivity : BaseScreen() {
    override val title = "My trips"
    override fun onReady() {
        bg({ http("GET", "/api/driver/trip-history?driverId=${enc(driverId)}") }) { (code, res) ->
            if (code == 404) { body.addView(Ui.text(this, "Trips history will appear after the next server update.", 15, Ui.GREY)); return@bg }
            // A body that is not JSON, or has no "trips" array, becomes an empty array, so the
            // screen shows "No trips yet." rather than failing.
            val trips = (try { JSONObject(res).optJSONArray("trips") } catch (_: Exception) { null }) ?: JSONArray()
            if (trips.length() == 0) body.addView(Ui.text(this, "No trips yet.", 15, Ui.GREY))
            else {
                var earned = 0.0
                for (i in 0 until trips.length()) { val t = trips.getJSONObject(i)
                    // Only COMPLETED trips count, using finalFare, then totalFare, then 0.
                    // Example: finalFare 12.5 plus a trip with only totalFare 8 gives 20.5.
                    if (t.optString("status") == "COMPLETED") earned += t.optDouble("finalFare", t.optDouble("totalFare", 0.0)) }
                val summary = Ui.card(this)
                summary.addView(Ui.text(this, "Last ${trips.length()} trips: earned ${Ui.money(earned)}", 16, Ui.INK, true))
                body.addView(summary, Ui.lp(this, 4))
                for (i in 0 until trips.length()) { val t = trips.getJSONObject(i)
                    // Any status other than COMPLETED is shown in red as "Cancelled".
                    val done = t.optString("status") == "COMPLETED"
                    val c = Ui.card(this)
                    c.addView(Ui.text(this, "${if (done) Ui.money(t.optDouble("finalFare", t.optDouble("totalFare", 0.0))) else "Cancelled"}   ${Ui.date(t.optString("createdAt", ""))}", 16, if (done) Ui.INK else Ui.RED, true))
                    c.addView(Ui.text(this, "${t.optString("pickupName", "Pickup")}  →  ${t.optString("dropName", "Drop")}", 13, Ui.GREY))
                    // The reason line is added only for trips that are not completed and have a
                    // non-empty cancelReason.
                    if (!done && t.optString("cancelReason").length > 0) c.addView(Ui.text(this, t.optString("cancelReason"), 12, Ui.GREY))
                    body.addView(c, Ui.lp(this, 8)) }
            }
        }
    }
}
