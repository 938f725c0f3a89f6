/*
 * Loads the driver's profile, then shows the current per-km rate and a slider limited to the range
 * for the driver's cab type. The slider writes into a local chosen value that its label mirrors,
 * and the button posts that value. On a success reply the body is cleared and onReady runs again,
 * so the screen is rebuilt from a fresh profile.
 */
package com.bradatec.driver.screens

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Ui
import org.json.JSONObject

/** My per-km rate: lets the driver pick a per-km rate within the allowed range for the cab type. */
class RateActivity : BaseScreen() {
    override val title = "My per-km rate"

    // allowed per-km range for each cab type
    private val limits = mapOf(
        "HATCHBACK" to intArrayOf(9, 20), "SEDAN" to intArrayOf(12, 25), "SUV" to intArrayOf(16, 32),
        "AUTO" to intArrayOf(6, 24), "BIKE" to intArrayOf(4, 12),
        "AMBULANCE_BASIC" to intArrayOf(12, 18), "AMBULANCE_BLS" to intArrayOf(18, 25), "AMBULANCE_ALS" to intArrayOf(35, 55)
    )

    override fun onReady() {
        // The second element of the result is parsed as JSON; a body that is not JSON, or a missing
        // driver object, becomes an empty one, so every default below applies.
        bg({ http("GET", "/api/driver/profile?driverId=${enc(driverId)}") }) { r ->
            val d = try { JSONObject(r.second).optJSONObject("driver") } catch (_: Exception) { null } ?: JSONObject()
            val cab = d.optString("cabType", "HATCHBACK").uppercase()
            // The type is uppercased first, so sedan matches SEDAN; an unknown or missing type
            // uses the HATCHBACK range.
            val lim = limits[cab] ?: limits["HATCHBACK"]!!
            // Zero or less, including the 0.0 default when absent, counts as no custom rate.
            val custom = d.optDouble("customRatePerKm", 0.0)

            body.addView(Ui.card(this).apply {
                addView(Ui.text(this@RateActivity, "Current rate", 13, Ui.GREY))
                // removeSuffix turns 18.0 into 18 but leaves 18.5 unchanged.
                val cur = if (custom > 0) custom.toString().removeSuffix(".0") else
                    when (cab) { "SUV" -> "30"; "SEDAN" -> "20"; else -> "16" }
                addView(Ui.text(this@RateActivity, "₹$cur / km", 30, Ui.INK, true))
                addView(Ui.text(this@RateActivity, "Status: ${d.optString("rateStatus", "DEFAULT")}   •   $cab", 13, Ui.GREY))
            }, Ui.lp(this, 4))

            body.addView(Ui.text(this, "Allowed for $cab: ₹${lim[0]} to ₹${lim[1]} per km", 14, Ui.GREY).apply {
                setPadding(Ui.dp(this@RateActivity, 4), Ui.dp(this@RateActivity, 14), 0, Ui.dp(this@RateActivity, 6))
            })

            // Rounds the custom rate or takes the per-type default, then clamps it into the range:
            // a BIKE with no custom rate starts at 16 and is clamped to 12.
            var chosen = (if (custom > 0) Math.round(custom).toInt() else when (cab) { "SUV" -> 30; "SEDAN" -> 20; else -> 16 })
                .coerceIn(lim[0], lim[1])

            val label = Ui.text(this, "₹$chosen / km", 34, Ui.BRAND, true).apply { gravity = Gravity.CENTER }
            body.addView(Ui.card(this).apply {
                addView(Ui.text(this@RateActivity, "New rate", 13, Ui.GREY).apply { gravity = Gravity.CENTER })
                addView(label)
                val bar = SeekBar(this@RateActivity).apply {
                    // The bar runs from 0 to the span and is offset by the lower bound: for SEDAN,
                    // max is 13, a start of 20 gives progress 8, and progress 13 maps back to 25.
                    max = lim[1] - lim[0]; progress = chosen - lim[0]
                    Ui.styleSlider(this@RateActivity, this)
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(s: SeekBar, p: Int, f: Boolean) { chosen = lim[0] + p; label.text = "₹$chosen / km" }
                        override fun onStartTrackingTouch(s: SeekBar) {}
                        override fun onStopTrackingTouch(s: SeekBar) {}
                    })
                }
                addView(bar, Ui.lp(this@RateActivity, 14, Ui.dp(this@RateActivity, 44)))
                addView(LinearLayout(this@RateActivity).apply {
                    addView(Ui.text(this@RateActivity, "₹${lim[0]}", 12, Ui.GREY), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(Ui.text(this@RateActivity, "₹${lim[1]}", 12, Ui.GREY))
                })
            }, Ui.lp(this, 0))

            body.addView(Ui.button(this, "Apply this rate") {
                val value = chosen.toDouble()
                bg({ http("POST", "/api/driver/request-custom-rate", JSONObject().put("driverId", driverId).put("requestedRate", value).toString()) }) { x ->
                    val j = try { JSONObject(x.second) } catch (e: Exception) { JSONObject() }
                    // The views are cleared before onReady runs again; otherwise the rebuilt cards
                    // would stack below the old ones.
                    if (j.optBoolean("success")) { toast("New rate is active: ₹$chosen / km"); body.removeAllViews(); onReady() }
                    else toast(j.optString("message", "Could not change the rate."))
                }
            }, Ui.lp(this, 14, Ui.dp(this@RateActivity, 56)))
        }
    }
}
