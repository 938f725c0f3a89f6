package com.bradatec.driver

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bradatec.driver.engine.AppForeground
import com.bradatec.driver.engine.OfferCenter
import com.bradatec.driver.engine.RideTone
import com.bradatec.driver.ride.ActiveRideActivity
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.I18n

/**
 * Full-screen card for a ride offer that arrives while the home screen is not showing offers.
 * Opened by FloatingBubbleService with {driverId, rideId, pickup, drop, fare, soundName, createdAt}.
 * Rings while shown and closes on accept, decline, the ride's dismiss broadcast or after 16 s.
 */
class IncomingRideActivity : Activity() {
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var offer: OfferCenter.Offer
    private var answered = false

    private val dismissRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) { if (i.getStringExtra("rideId") == offer.rideId) finish() }
    }

    /** Counts down once a second; the card closes when the offer's time is up. */
    private val tick = object : Runnable {
        override fun run() {
            val left = offer.expiry - System.currentTimeMillis()
            if (left <= 0) { finish(); return }
            findViewById<TextView>(R.id.tvTimer).text = "${left / 1000}s"
            ui.postDelayed(this, 1000)
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        I18n.ensure(this)
        setContentView(R.layout.activity_incoming_ride)
        findViewById<TextView>(R.id.tvTitle).text = I18n.tr("NEW RIDE REQUEST")
        findViewById<TextView>(R.id.tvFareLabel).text = I18n.tr("Fare")
        findViewById<Button>(R.id.btnAccept).apply { text = I18n.tr("ACCEPT"); setOnClickListener { accept() } }
        findViewById<Button>(R.id.btnDecline).apply { text = I18n.tr("DECLINE"); setOnClickListener { decline() } }
        show(intent)
        ContextCompat.registerReceiver(this, dismissRx, IntentFilter(RideCardManager.ACTION_DISMISS), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** A newer offer reaches the open card through SINGLE_TOP. */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        show(i)
    }

    private fun show(i: Intent) {
        val now = System.currentTimeMillis()
        offer = OfferCenter.Offer(
            i.getStringExtra("rideId") ?: "", i.getStringExtra("driverId") ?: "",
            i.getStringExtra("pickup") ?: "", i.getStringExtra("drop") ?: "",
            i.getStringExtra("fare") ?: "0", i.getLongExtra("createdAt", now).takeIf { it > 0 } ?: now
        )
        answered = false
        findViewById<TextView>(R.id.tvFare).text = "\u20B9" + offer.fare
        findViewById<TextView>(R.id.tvPickup).text = "\uD83D\uDFE2  " + offer.pickup
        findViewById<TextView>(R.id.tvDrop).text = "\uD83D\uDD34  " + offer.drop
        findViewById<Button>(R.id.btnAccept).isEnabled = true
        findViewById<Button>(R.id.btnDecline).isEnabled = true
        ui.removeCallbacks(tick)
        // A ride already dismissed before the card came up closes it at once.
        if (offer.rideId.isEmpty() || RideCardManager.isCancelled(offer.rideId)) { finish(); return }
        tick.run()
    }

    private fun accept() {
        if (answered) return
        answered = true
        findViewById<Button>(R.id.btnAccept).apply { text = I18n.tr("Accepting..."); isEnabled = false }
        findViewById<Button>(R.id.btnDecline).isEnabled = false
        OfferCenter.accept(this, offer, object : OfferCenter.AcceptCb {
            override fun done(ok: Boolean, message: String?) {
                ui.post {
                    if (isFinishing) return@post
                    if (ok) {
                        startActivity(Intent(this@IncomingRideActivity, ActiveRideActivity::class.java).putExtra("JUST_ACCEPTED", true))
                        finish()
                    } else {
                        // The card stays until the driver has read why.
                        RideTone.stop()
                        Dialogs.info(this@IncomingRideActivity, message ?: "This ride is not available now.", null, Runnable { finish() })
                    }
                }
            }
        })
    }

    private fun decline() {
        if (answered) return
        answered = true
        OfferCenter.decline(this, offer)
        finish()
    }

    override fun onStart() { super.onStart(); AppForeground.onStart(this); RideTone.start(this) }
    override fun onStop() { super.onStop(); AppForeground.onStop(this); RideTone.stop() }

    override fun onDestroy() {
        ui.removeCallbacks(tick)
        try { unregisterReceiver(dismissRx) } catch (_: Exception) {}
        FloatingBubbleService.stopRideAlertSound(this)
        super.onDestroy()
    }
}
