package com.bradatec.driver.ride

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.bradatec.driver.FarPickup
import com.bradatec.driver.NativeHomeActivity
import com.bradatec.driver.RideCardManager
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Ui
import org.json.JSONObject

/**
 * The running ride: rider, pickup, drop, fare and stage from the server, and the driver's steps
 * through it (arrived, start with the rider's OTP, complete, payment received) or a cancel. Opened
 * with JUST_ACCEPTED right after an accept, when a far pickup is warned about first.
 */
class ActiveRideActivity : BaseScreen() {
    override val title = "Trip"

    private var rideId = ""
    /** The status drawn last; a poll that finds the same status leaves the screen (and a typed OTP) alone. */
    private var shown = ""
    private var warned = false
    private val reasons = listOf("Rider not responding / no show", "Customer refused the ride", "Personal emergency", "Vehicle breakdown")
    private val poll = Runnable { load() }

    /** The rider cancelled: RideCardManager's dismiss broadcast for this ride. */
    private val dismissRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { if (rideId.isNotEmpty() && i.getStringExtra("rideId") == rideId) cancelled() }
    }

    override fun onReady() {
        I18n.ensure(this)
        ContextCompat.registerReceiver(this, dismissRx, IntentFilter(RideCardManager.ACTION_DISMISS), ContextCompat.RECEIVER_NOT_EXPORTED)
        load()
    }

    override fun onDestroy() {
        ui.removeCallbacks(poll)
        try { unregisterReceiver(dismissRx) } catch (_: Exception) { }
        super.onDestroy()
    }

    /** The driver's active ride first, then this ride's details; a failed read is retried every 3 s. */
    private fun load() {
        ui.removeCallbacks(poll)
        if (isDestroyed) return
        io.execute {
            val r = try {
                val (code, text) = http("GET", if (rideId.isEmpty()) "/api/driver/active-ride?driverId=${enc(driverId)}"
                    else "/api/ride/details?rideId=${enc(rideId)}&driverId=${enc(driverId)}")
                if (code >= 500) null else Pair(code, JSONObject(text))
            } catch (e: Exception) { null }
            ui.post { if (!isFinishing) loaded(r) }
        }
    }

    private fun loaded(r: Pair<Int, JSONObject>?) {
        if (r == null) { toast("No internet. Retrying..."); ui.postDelayed(poll, 3000); return }
        val (code, j) = r
        if (code == 401 || code == 403) { toast(j.optString("message", "Please log in first")); finish(); return }
        val ride = j.optJSONObject("ride")
        val status = ride?.optString("status") ?: ""
        // No ride on the server (any more), or a cancelled one: the rider cancelled.
        if (ride == null || status == "CANCELLED") { cancelled(); return }
        if (status == "COMPLETED" && ride.optBoolean("paymentReceived")) { finish(); return }
        rideId = ride.optString("rideId")
        if (status != shown) { shown = status; draw(ride) }
        if (intent.getBooleanExtra("JUST_ACCEPTED", false) && !warned && status == "ACCEPTED") {
            warned = true
            if (FarPickup.isFar(FarPickup.pickupKm(rideId))) farWarning()
        }
        if (status != "COMPLETED") ui.postDelayed(poll, 5000)
    }

    private fun draw(ride: JSONObject) {
        body.removeAllViews()
        val status = ride.optString("status")
        val stage = when (status) { "ACCEPTED" -> "Driving to pickup"; "ARRIVED" -> "Arrived at pickup"; "STARTED" -> "Trip ongoing"; else -> "Collect fare" }
        body.addView(Ui.text(this, stage, 22, Ui.BRAND, true).apply { setPadding(Ui.dp(this@ActiveRideActivity, 4), 0, 0, 0) }, Ui.lp(this, 4))

        val card = Ui.card(this)
        fun line(label: String, value: String, size: Int) {
            card.addView(Ui.text(this, label, 13, Ui.GREY).apply { setPadding(0, Ui.dp(this@ActiveRideActivity, 8), 0, 0) })
            card.addView(Ui.text(this, value, size, Ui.INK, true))
        }
        line("Customer", ride.optString("riderName", "Rider"), 18)
        line("Pickup location", ride.optString("pickupName"), 15)
        line("Drop location", ride.optString("dropName"), 15)
        line("Fare", Ui.money(ride.optDouble("finalFare", ride.optDouble("fare", 0.0))), 28)
        body.addView(card, Ui.lp(this, 10))

        if (status != "COMPLETED") body.addView(LinearLayout(this).apply {
            addView(Ui.button(this@ActiveRideActivity, "📞 Call", Ui.CARD, Ui.INK) { call(ride) }, LinearLayout.LayoutParams(0, Ui.dp(this@ActiveRideActivity, 52), 1f).apply { marginEnd = Ui.dp(this@ActiveRideActivity, 8) })
            addView(Ui.button(this@ActiveRideActivity, "🧭 Navigate", Ui.CARD, Ui.INK) { navigate(ride) }, LinearLayout.LayoutParams(0, Ui.dp(this@ActiveRideActivity, 52), 1f))
        }, Ui.lp(this, 12))

        when (status) {
            "ACCEPTED" -> body.addView(Ui.button(this, "I HAVE ARRIVED") { send("arrived") }, Ui.lp(this, 14, Ui.dp(this, 58)))
            "ARRIVED" -> {
                val otp = EditText(this).apply {
                    hint = I18n.tr("Rider OTP (4 digits)"); setHintTextColor(Ui.GREY); setTextColor(Ui.INK)
                    textSize = 20f; gravity = Gravity.CENTER; inputType = InputType.TYPE_CLASS_NUMBER
                    filters = arrayOf(InputFilter.LengthFilter(4)); background = Ui.round(this@ActiveRideActivity, Ui.PAGE, 14)
                    setPadding(Ui.dp(this@ActiveRideActivity, 14), Ui.dp(this@ActiveRideActivity, 14), Ui.dp(this@ActiveRideActivity, 14), Ui.dp(this@ActiveRideActivity, 14))
                }
                body.addView(otp, Ui.lp(this, 14))
                body.addView(Ui.button(this, "START TRIP") {
                    val code = otp.text.toString().trim()
                    if (!code.matches(Regex("\\d{4}"))) toast("Please enter the 4-digit OTP.") else send("start", JSONObject().put("otp", code))
                }, Ui.lp(this, 10, Ui.dp(this, 58)))
            }
            "STARTED" -> body.addView(Ui.button(this, "COMPLETE TRIP") {
                Dialogs.confirm(this, "Have you arrived at the drop location?", "YES", "NO") { send("complete") }
            }, Ui.lp(this, 14, Ui.dp(this, 58)))
            "COMPLETED" -> body.addView(Ui.button(this, "PAYMENT RECEIVED", Ui.GREEN) {
                Dialogs.confirm(this, "Have you received the full cash/payment from the rider?", "YES", "NO") { send("payment-received") }
            }, Ui.lp(this, 14, Ui.dp(this, 58)))
        }
        if (status == "ACCEPTED" || status == "ARRIVED")
            body.addView(Ui.button(this, "Cancel ride", Ui.RED, Ui.RED) { askCancel() }, Ui.lp(this, 14, Ui.dp(this, 52)))
    }

    /** One step of the ride on the server; a refusal shows the server's message and reloads. */
    private fun send(step: String, extra: JSONObject = JSONObject()) {
        bg({ http("POST", "/api/ride/$step", extra.put("rideId", rideId).put("driverId", driverId).toString()) }) { (code, text) ->
            val j = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (code !in 200..299) { toast(j.optString("message", "Something went wrong")); load(); return@bg }
            when (step) {
                "cancel" -> cancelled()
                "payment-received" -> {
                    // The screen closes, so the note goes out as an app toast.
                    Dialogs.toast(applicationContext, if (j.optBoolean("isOnline")) "Fare collected. You are online." else j.optString("message"))
                    startActivity(Intent(this, NativeHomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    finish()
                }
                else -> load()
            }
        }
    }

    private fun askCancel() {
        Dialogs.choose(this, "Cancel ride", reasons) { i ->
            Dialogs.confirm(this, "Are you sure you want to cancel this ride?", "YES, CANCEL", "NO", "Cancel this ride?", true) {
                send("cancel", JSONObject().put("reason", reasons[i]))
            }
        }
    }

    private fun cancelled() {
        if (isFinishing) return
        Dialogs.toast(applicationContext, "Ride cancelled")
        finish()
    }

    private fun farWarning() {
        val msg = listOf("The rider is farther than the usual 3 km.",
            "Talk to the rider properly and confirm with him. Only then go to pick him up.",
            "If you are not paid, 67 Cabs is not responsible.").joinToString("\n\n") { I18n.tr(it) }
        Dialogs.confirm(this, msg, "Confirm", "Cancel ride", "Far pickup", false, onNo = { askCancel() }) { }
    }

    private fun call(ride: JSONObject) {
        try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ride.optString("riderPhone")))) } catch (_: Exception) { }
    }

    /** Maps to the pickup until the trip starts, then to the drop. */
    private fun navigate(ride: JSONObject) {
        val p = ride.optJSONObject(if (ride.optString("status") == "STARTED") "drop" else "pickup")
        val lat = p?.optDouble("lat", 0.0) ?: 0.0
        val lng = p?.optDouble("lng", 0.0) ?: 0.0
        if (lat == 0.0 && lng == 0.0) { toast("No location for navigation"); return }
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng"))) } catch (_: Exception) { }
    }
}
