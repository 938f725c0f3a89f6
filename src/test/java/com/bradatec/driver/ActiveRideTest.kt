/*
 * Drives ActiveRideActivity under Robolectric against StubServer. Each test resets the simulated
 * state, marks the first driver online with a running pass and logs in. bookAndAccept then books a
 * ride through /sim/ride and accepts its offer the way the app does, before open starts the
 * screen. The tests tap buttons and dialog entries by their text, then check the screen, the
 * toasts and the simulated server state.
 */
package com.bradatec.driver

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.bradatec.driver.engine.OfferCenter
import com.bradatec.driver.ride.ActiveRideActivity
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 9: the ride screen takes a booked and accepted ride to its end, or cancels it. */
@RunWith(RobolectricTestRunner::class)
class ActiveRideTest {
    private val app = RuntimeEnvironment.getApplication()
    private var sock: Socket? = null
    private lateinit var token: String

    /** D1001 online with a running pass (test-only data), logged in. */
    @Before fun setUp() {
        StubServer.reset()
        // The fetched state carries an httpStatus field, which is dropped before the state is
        // posted back as the reset data.
        val s = StubServer.get("/sim/state").apply { remove("httpStatus") }
        s.getJSONArray("drivers").getJSONObject(0).put("isOnline", true).put("dutyPassExpiry", "2099-01-01T00:00:00.000Z")
        StubServer.post("/sim/reset", JSONObject().put("data", s))
        // The token is used later as the dispatch socket's query.
        token = TestKit.login(app).getString("token")
    }

    /**
     * The socket is closed after each test, so every test connects afresh.
     */
    @After fun close() { sock?.close() }

    @Test fun rideRunsFromAcceptToPaymentReceived() {
        // This pickup lies near the driver, so no far-pickup dialog should open.
        val (rideId, otp) = bookAndAccept(JSONObject().put("address", "Near point").put("lat", 26.915).put("lng", 75.79))
        val a = open()
        await(a, "I HAVE ARRIVED")
        assertNull("no far-pickup warning for a near pickup", ShadowDialog.getLatestDialog())
        TestKit.click(a, "I HAVE ARRIVED")
        await(a, "START TRIP")
        otp(a.window.decorView).setText("0000") // an OTP never starts with 0
        TestKit.click(a, "START TRIP")
        await(a, "Invalid OTP")
        // A wrong OTP leaves the ride in ARRIVED.
        assertEquals("ARRIVED", ride(rideId).getString("status"))
        otp(a.window.decorView).setText(otp)
        TestKit.click(a, "START TRIP")
        await(a, "COMPLETE TRIP")
        // Completing the trip and taking the payment each need a YES in a confirmation dialog.
        TestKit.click(a, "COMPLETE TRIP"); dialogClick("YES")
        await(a, "PAYMENT RECEIVED")
        TestKit.click(a, "PAYMENT RECEIVED"); dialogClick("YES")
        assertTrue(TestKit.waitUntil { a.isFinishing })
        assertEquals("Fare collected. You are online.", ShadowToast.getTextOfLatestToast())
        val st = StubServer.get("/sim/state")
        val d = st.getJSONArray("drivers").getJSONObject(0)
        assertTrue(d.getBoolean("isOnline"))
        assertEquals(3, d.getInt("totalRides"))
        assertEquals("COMPLETED", ride(rideId).getString("status"))
    }

    @Test fun farPickupWarnsAndTheDriverCancelsWithAReason() {
        val (rideId, _) = bookAndAccept(null) // the shipped first place, about 4 km from D1001
        val a = open()
        // For a far pickup the warning dialog opens by itself when the screen opens.
        assertTrue(TestKit.waitUntil { ShadowDialog.getLatestDialog() != null })
        assertTrue(TestKit.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Far pickup"))
        // The cancel goes through three dialogs in turn: the action, the reason, then the
        // confirmation.
        dialogClick("Cancel ride")
        dialogClick("Customer refused the ride")
        dialogClick("YES, CANCEL")
        assertTrue(TestKit.waitUntil { a.isFinishing })
        assertEquals("Ride cancelled", ShadowToast.getTextOfLatestToast())
        val r = ride(rideId)
        assertEquals("CANCELLED", r.getString("status"))
        assertEquals("Customer refused the ride", r.getString("cancelReason"))
        val d = StubServer.get("/sim/state").getJSONArray("drivers").getJSONObject(0)
        assertEquals(2, d.getJSONObject("analytics").getInt("cancelAfterAcceptCount"))
    }

    @Test fun riderCancelClosesTheScreen() {
        val (rideId, _) = bookAndAccept(JSONObject().put("address", "Near point").put("lat", 26.915).put("lng", 75.79))
        val a = open()
        await(a, "I HAVE ARRIVED")
        StubServer.post("/sim/ride/cancel", JSONObject().put("rideId", rideId))
        // What the bubble service does on ride:cancelled_by_rider_active.
        RideCardManager.dismiss(app, rideId)
        assertTrue(TestKit.waitUntil { a.isFinishing })
        assertEquals("Ride cancelled", ShadowToast.getTextOfLatestToast())
    }

    /** A rider books (pickup null: the shipped place); the offer reaches the driver's dispatch socket and the app accepts it. */
    private fun bookAndAccept(pickup: JSONObject?): Pair<String, String> {
        // The socket listener adds offers to this queue, and the test waits on it.
        val offers = LinkedBlockingQueue<JSONObject>()
        val s = IO.socket("https://driver-dispatch.example", IO.Options().apply { transports = arrayOf("websocket"); query = "token=$token" })
        sock = s
        s.on("ride:new_offer") { offers.add(it[0] as JSONObject) }
        // The driver registers on every connect event, once the socket is connected.
        s.on(Socket.EVENT_CONNECT) { s.emit("driver:register", JSONObject().put("driverId", "D1001")) }
        s.connect()
        // Booking waits until the server state shows lastSeenAt for the driver, that is, until the
        // registration has arrived.
        assertTrue(TestKit.waitUntil { StubServer.get("/sim/state").getJSONArray("drivers").getJSONObject(0).has("lastSeenAt") })
        val booked = StubServer.post("/sim/ride", JSONObject().put("driverId", "D1001").put("pickup", pickup ?: JSONObject.NULL))
        // The test waits up to 10 s; the !! fails the test if no offer came.
        val offer = offers.poll(10, TimeUnit.SECONDS)!!
        OfferCenter.deliver(app, offer)
        val accepted = LinkedBlockingQueue<Boolean>()
        // Only the ride id and the driver id matter here; the other Offer fields are left empty or
        // zero.
        OfferCenter.accept(app, OfferCenter.Offer(offer.getString("rideId"), "D1001", "", "", "", 0L), object : OfferCenter.AcceptCb {
            override fun done(ok: Boolean, message: String?) { accepted.add(ok) }
        })
        assertTrue(accepted.poll(10, TimeUnit.SECONDS)!!)
        // The booking's ride id and OTP let the tests look up the ride and type the right OTP.
        return booked.getString("rideId") to booked.getString("otp")
    }

    private fun open(): Activity = Robolectric.buildActivity(ActiveRideActivity::class.java,
        Intent(app, ActiveRideActivity::class.java).putExtra("JUST_ACCEPTED", true)).setup().get()

    private fun await(a: Activity, text: String) =
        assertTrue("\"$text\" not in ${TestKit.texts(a)}", TestKit.waitUntil { TestKit.texts(a).any { it.contains(text) } })

    private fun otp(v: View): EditText = findOtp(v)!!
    /**
     * A depth-first search returns the first EditText under the view, which the tests take to be
     * the OTP field.
     */
    private fun findOtp(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findOtp(g.getChildAt(it)) } }

    private fun dialogClick(text: String) {
        // Waits until the newest dialog shows the text, clicks it, then idles so the click's work
        // runs.
        assertTrue(TestKit.waitUntil { ShadowDialog.getLatestDialog()?.let { TestKit.find(it.window!!.decorView, text) } != null })
        TestKit.find(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()
        TestKit.idle()
    }

    private fun ride(id: String): JSONObject {
        val rides = StubServer.get("/sim/state").getJSONArray("rides")
        // first throws if no ride has that id.
        return (0 until rides.length()).map(rides::getJSONObject).first { it.getString("rideId") == id }
    }
}
