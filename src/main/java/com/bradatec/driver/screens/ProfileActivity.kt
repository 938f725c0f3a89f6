/*
 * Builds the partner profile screen from one GET of the profile endpoint, then fills body with a
 * header card, labelled detail cards, a grid of navigation tiles and a delete button. Every view
 * is built inside the request's callback, so nothing but the title appears until the response
 * parses. The selfie comes from a second bg call and is set later on an image view that is already
 * placed. Detail lines go through row and headings through sec. confirmDelete runs from the button
 * or the "delete" intent extra, and on success it clears stored session keys, stops two services
 * and restarts at login.
 */
package com.bradatec.driver.screens

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bradatec.driver.FloatingBubbleService
import com.bradatec.driver.LocationService
import com.bradatec.driver.login.LoginActivity
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.Neo
import com.bradatec.driver.ui.Selfie
import com.bradatec.driver.ui.Ui
import com.bradatec.driver.verify.VerifyActivity
import org.json.JSONObject
import java.util.Locale

/** Partner profile on one scroll: details, verification, activity, quick links and account deletion. */
class ProfileActivity : BaseScreen() {
    override val title = "My profile"
    override fun onReady() {
        bg({ http("GET", "/api/driver/profile?driverId=" + enc(driverId)) }) { r ->
            val d = try { JSONObject(r.second).optJSONObject("driver") } catch (_: Exception) { null }
            // Without a "driver" object, or with a body that is not JSON, nothing is drawn, and only
            // the toast shows.
            if (d == null) { toast("Profile not found"); return@bg }

            // Hero
            val hero = Ui.card(this).apply { gravity = Gravity.CENTER_HORIZONTAL }
            val name = d.optString("name", "Partner")
            val frame = FrameLayout(this)
            // The fallback "Partner" applies only when the key is missing; a present but empty
            // name gives "D", and "ravi" gives "R".
            val av = Ui.text(this, name.ifEmpty { "D" }.substring(0, 1).uppercase(), 36, Ui.BRAND, true)
                .apply { gravity = Gravity.CENTER; background = Neo.round(this@ProfileActivity) }
            frame.addView(av, FrameLayout.LayoutParams(-1, -1))
            // The photo sits over the letter avatar with an 8dp inset, so the letter shows until a
            // bitmap arrives, and stays if none does.
            val photo = ImageView(this).apply { Selfie.round(this) }
            val pl = FrameLayout.LayoutParams(-1, -1).apply { setMargins(Ui.dp(this@ProfileActivity, 8), Ui.dp(this@ProfileActivity, 8), Ui.dp(this@ProfileActivity, 8), Ui.dp(this@ProfileActivity, 8)) }
            frame.addView(photo, pl)
            hero.addView(frame, LinearLayout.LayoutParams(Ui.dp(this, 120), Ui.dp(this, 120)))
            val selfie = d.optJSONObject("documents")?.optString("selfiePhoto", "") ?: ""
            // A null bitmap leaves the photo view empty; the image is set in a later callback,
            // after the cards below are already added.
            bg({ Selfie.fetch(this, selfie) }) { bmp -> bmp?.let { photo.setImageBitmap(it) } }
            hero.addView(Ui.text(this, name, 22, Ui.INK, true).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(this@ProfileActivity, 8), 0, 0) })
            // Locale.US keeps a dot as the decimal mark; a missing rating shows "5.0", and 4.0
            // shows "4.0".
            val rating = String.format(Locale.US, "%.1f", d.optDouble("rating", 5.0))
            hero.addView(Ui.text(this, "⭐ $rating  (${d.optInt("totalRatingsCount", 0)})", 15, Ui.GREY).apply { gravity = Gravity.CENTER })
            body.addView(hero, Ui.lp(this, 4))

            // Personal
            body.addView(sec("Personal"))
            val p = Ui.card(this)
            row(p, "Phone", d.optString("phone"))
            row(p, "UPI ID", d.optString("upiId"))
            row(p, "Account status", d.optString("status"))
            body.addView(p, Ui.lp(this, 0))

            // Vehicle
            body.addView(sec("Vehicle"))
            val v = Ui.card(this)
            row(v, "Vehicle", d.optString("vehicleNo"))
            row(v, "Cab type", d.optString("cabType"))
            val vd = d.optJSONObject("vehicleDetails")
            // Each of the four details gets a row only when it is non-empty and not the text
            // "null", so absent ones are left out rather than shown as "-".
            if (vd != null) { listOf("make" to "Make", "model" to "Model", "color" to "Colour", "year" to "Year").forEach { (k, lab) -> vd.optString(k).takeIf { t -> t.isNotEmpty() && t != "null" }?.let { t -> row(v, lab, t) } } }
            // The approval row appears only when a vehicleDetails object exists, even though the
            // flag is read from the driver object.
            if (vd != null) row(v, "Vehicle approved", if (d.optBoolean("isVehicleApproved")) "Yes" else "No")
            body.addView(v, Ui.lp(this, 0))

            // Verification
            body.addView(sec("Verification"))
            val vf = Ui.card(this)
            // "NONE" is shown both when the verification object is missing and when it has no
            // status.
            row(vf, "Face check", d.optJSONObject("selfieVerification")?.optString("status", "NONE") ?: "NONE")
            row(vf, "Taxi plate check", d.optJSONObject("plateVerification")?.optString("status", "NONE") ?: "NONE")
            body.addView(vf, Ui.lp(this, 0))

            // Activity
            body.addView(sec("Activity"))
            val an = Ui.card(this)
            val a = d.optJSONObject("analytics")
            // With no analytics object, all three counters read 0.
            row(an, "Rides accepted", "${a?.optInt("acceptCount", 0) ?: 0}")
            row(an, "Rides declined", "${a?.optInt("declineCount", 0) ?: 0}")
            row(an, "Cancelled after accepting", "${a?.optInt("cancelAfterAcceptCount", 0) ?: 0}")
            row(an, "Free rides", "${d.optInt("bonusFreeRides", 0)}")
            row(an, "Duty pass valid till", Ui.date(d.optString("dutyPassExpiry", "")))
            body.addView(an, Ui.lp(this, 0))

            // Quick links, two tiles per line
            body.addView(sec("Quick links"))
            val tiles = listOf(
                Triple("📄", "My documents") { startActivity(Intent(this, DocsActivity::class.java).putExtra("mode", "update")) },
                Triple("✅", "Verification") { startActivity(Intent(this, VerifyActivity::class.java)) },
                Triple("📊", "Performance") { startActivity(Intent(this, AnalyticsActivity::class.java)) },
                Triple("🧾", "My trips") { startActivity(Intent(this, TripsActivity::class.java)) },
                Triple("₹", "Wallet") { startActivity(Intent(this, WalletActivity::class.java).putExtra("part", "wallet")) },
                Triple("🗓", "Recharge plans") { startActivity(Intent(this, WalletActivity::class.java).putExtra("part", "plans")) },
                Triple("🎁", "Refer & Earn") { startActivity(Intent(this, ReferActivity::class.java)) },
                Triple("💬", "Support") { startActivity(Intent(this, SupportActivity::class.java)) },
            )
            // Tiles are taken two at a time: with eight, i runs 0, 2, 4, 6, giving four lines; an
            // odd last tile would sit alone on its line.
            var i = 0
            while (i < tiles.size) {
                val line = LinearLayout(this)
                for (j in i until minOf(i + 2, tiles.size)) {
                    val (e, l, go) = tiles[j]
                    // Zero width with weight 1 splits each line evenly between its tiles.
                    line.addView(tile(e, l, go), LinearLayout.LayoutParams(0, Ui.dp(this, 92), 1f))
                }
                body.addView(line, Ui.lp(this, 0))
                i += 2
            }
            body.addView(Ui.button(this, "Delete my account", Ui.RED, Ui.RED) { confirmDelete() }, Ui.lp(this, 22, Ui.dp(this, 56)))
            // The dialog from the extra can open only after the profile loads, because it is
            // inside the callback; if loading fails, it never opens.
            if (intent.getBooleanExtra("delete", false)) confirmDelete()
        }
    }

    /**
     * Section heading with extra top padding to set it apart from the card above.
     */
    private fun sec(t: String) = Ui.text(this, t, 16, Ui.INK, true).apply { setPadding(Ui.dp(this@ProfileActivity, 4), Ui.dp(this@ProfileActivity, 20), 0, Ui.dp(this@ProfileActivity, 2)) }
    /**
     * A tappable tile showing an icon over a label; tapping it runs go.
     */
    private fun tile(icon: String, label: String, go: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        background = Neo.raised(this@ProfileActivity, 20f)
        addView(Ui.text(this@ProfileActivity, icon, 22, Ui.BRAND, true).apply { gravity = Gravity.CENTER })
        addView(Ui.text(this@ProfileActivity, label, 13, Ui.INK, true).apply { gravity = Gravity.CENTER })
        setOnClickListener { go() }
        Neo.pressable(this)
    }

    /**
     * Only confirming the dialog sends the delete request; cancelling does nothing.
     */
    private fun confirmDelete() {
        Dialogs.confirm(this,
            "This removes your partner account. You cannot do this during a ride or with money left in the tax wallet.",
            "DELETE", "Cancel", "Delete your account?", true) {
            bg({ http("POST", "/api/driver/delete-account", JSONObject().put("driverId", driverId).toString()) }) { r ->
                val d = try { JSONObject(r.second) } catch (_: Exception) { JSONObject() }
                // Success needs a 2xx status and "success" not false: 200 with
                // {"success":false,"message":"Ride active"} only toasts "Ride active".
                if (r.first in 200..299 && d.optBoolean("success", true)) {
                    // commit writes at once, so the keys are gone and the logged-out flag is set
                    // before the login screen starts.
                    getSharedPreferences("CapacitorStorage", MODE_PRIVATE).edit()
                        .remove("67_driver_session")
                        .remove("67_app_token")
                        .remove("67_driver_sid")
                        .putBoolean("native_logged_out", true)
                        .commit()
                    // Both services are stopped before login opens.
                    stopService(Intent(this, LocationService::class.java))
                    stopService(Intent(this, FloatingBubbleService::class.java))
                    // These flags clear the task, so Back from login cannot return to this
                    // profile.
                    startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                } else toast(d.optString("message", "Could not delete the account."))
            }
        }
    }

    /**
     * The label takes the spare width and the value sits at its right edge, with empty or "null"
     * values shown as "-".
     */
    private fun row(c: LinearLayout, k: String, v: String) {
        c.addView(LinearLayout(this).apply {
            setPadding(0, Ui.dp(this@ProfileActivity, 8), 0, Ui.dp(this@ProfileActivity, 8))
            addView(Ui.text(this@ProfileActivity, k, 14, Ui.GREY), LinearLayout.LayoutParams(0, -2, 1f))
            addView(Ui.text(this@ProfileActivity, if (v.isEmpty() || v == "null") "-" else v, 14, Ui.INK, true))
        })
    }
}
