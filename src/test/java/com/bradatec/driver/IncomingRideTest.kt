/*
 * With no OfferCenter listener and the bubble service registered, a booked ride starts
 * IncomingRideActivity and posts notification 777. Accepting opens ActiveRideActivity, and an
 * unanswered offer closes itself and clears the notice. An offer with only an estimated fare
 * passes that fare to the card. setUp puts D1001 online before starting the bubble, and tearDown
 * destroys it.
 */
package com.bradatec.driver

import android.app.NotificationManager
import android.content.Intent
import com.bradatec.driver.engine.OfferCenter
import com.bradatec.driver.ride.ActiveRideActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Away from the home screen an offer opens the full-screen IncomingRideActivity. */
@RunWith(RobolectricTestRunner::class)
class IncomingRideTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var svc: ServiceController<FloatingBubbleService>

    @Before fun setUp() {
        StubServer.reset(); TestKit.grantAll(app); TestKit.login(app); goneOnline(app)
        // With no listener, offers are not taken by a home screen, so they go to the full-screen
        // card.
        OfferCenter.listener = null
        svc = bubble()
    }
    @After fun tearDown() { svc.destroy() }

    private fun rideCard(): Intent {
        check(TestKit.waitUntil { shadowOf(app).peekNextStartedActivity() != null })
        // Takes the started intent off the queue and fails unless it targets IncomingRideActivity.
        return shadowOf(app).nextStartedActivity.also { assertEquals(IncomingRideActivity::class.java.name, it.component!!.className) }
    }
    private fun notice777() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(777)

    @Test fun cardAcceptsOpensTheRideAndExpires() {
        val id = book(JSONObject().put("fare", 180))
        val card = Robolectric.buildActivity(IncomingRideActivity::class.java, rideCard()).setup().get()
        assertTrue(notice777() != null)
        val shown = TestKit.texts(card)
        assertTrue(shown.toString(), "\u20B9180" in shown && shown.any { it.contains("Hawa Mahal") })
        card.findViewById<android.view.View>(R.id.btnAccept).performClick()
        assertTrue(TestKit.waitUntil { card.isFinishing })
        val next = shadowOf(card).nextStartedActivity
        assertEquals(ActiveRideActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("JUST_ACCEPTED", false))
        // Acceptance is also confirmed on the server, not only by the screen change.
        assertEquals("ACCEPTED", ride(id).getString("status"))

        // Free again: an offer nobody answers closes its card after its 16 s and clears the ride notice.
        patchState { it.ride(id).put("status", "COMPLETED") }
        // patchState dropped every socket, so the next booking waits for the bubble to register
        // again.
        awaitRegistered()
        // Created 15 s ago, the offer has about 1 s left of its 16 s, so tickUntil's one-second
        // steps close the card quickly.
        book(JSONObject().put("createdAt", System.currentTimeMillis() - 15_000))
        val late = Robolectric.buildActivity(IncomingRideActivity::class.java, rideCard()).setup()
        assertTrue(tickUntil { late.get().isFinishing })
        late.destroy()
        assertNull(notice777())

        // An offer with only an estimated fare shows that fare on the card.
        FloatingBubbleService::class.java.getDeclaredMethod("launchIncomingRide", JSONObject::class.java).apply { isAccessible = true }
            .invoke(svc.get(), JSONObject().put("rideId", "ride_est").put("estimatedFare", "150"))
        assertEquals("150", rideCard().getStringExtra("fare"))
    }
}
