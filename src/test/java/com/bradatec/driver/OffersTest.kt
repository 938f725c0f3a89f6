package com.bradatec.driver

import android.os.Vibrator
import android.view.View
import android.widget.TextView
import com.bradatec.driver.engine.OfferCenter
import com.bradatec.driver.ride.ActiveRideActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Offers booked through /sim/ reach the home screen as cards over the bubble service's socket. */
@RunWith(RobolectricTestRunner::class)
class OffersTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var home: ActivityController<NativeHomeActivity>
    private lateinit var svc: ServiceController<FloatingBubbleService>

    @Before fun setUp() {
        StubServer.reset(); TestKit.grantAll(app); TestKit.login(app); goneOnline(app)
        home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup()
        svc = bubble()
    }
    @After fun tearDown() { svc.destroy(); home.pause() }

    /**
     * Counts exact matches of the heading, one per pending card, so two offers give 2.
     */
    private fun cards() = TestKit.texts(home.get()).count { it == "NEW RIDE REQUEST" }
    private fun ringing() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    @Test fun offerShowsAsCardRingsAndGoesOnDismissOrExpiry() {
        val id = book(JSONObject().put("fare", 240).put("riderChecks", JSONArray().put("DOCS")))
        assertTrue(TestKit.waitUntil { cards() == 1 })
        val shown = TestKit.texts(home.get())
        assertTrue(shown.toString(), "\u20B9240" in shown && "Verified: \uD83D\uDEE1 Docs" in shown && shown.any { it.startsWith("\uD83D\uDE97 Trip ") })
        // find matches by substring, so the prefix up to the distance's first digit is enough to
        // pick the pickup line.
        val far = TestKit.find(home.get().window.decorView, "Trip \u20B9240  +  Pickup \u20B90 (4.") as TextView
        assertEquals(0xFFFF6B6B.toInt(), far.currentTextColor)
        assertTrue(ringing())

        // Leaving and coming back recovers the pending offer from the server.
        home.pause().resume()
        // Exactly one card: the recovered offer must not be added twice.
        assertTrue(TestKit.waitUntil { cards() == 1 })
        StubServer.post("/sim/ride/cancel", JSONObject().put("rideId", id))
        assertTrue(TestKit.waitUntil { cards() == 0 && !ringing() })

        // Backdated by 15_000 ms so the card's countdown ends while tickUntil advances, with no
        // server cancel.
        book(JSONObject().put("createdAt", System.currentTimeMillis() - 15_000))
        assertTrue(TestKit.waitUntil { cards() == 1 })
        assertTrue(tickUntil { cards() == 0 })
        assertTrue(!ringing())
    }

    @Test fun acceptOrDeclineACard() {
        val first = book()
        val next = book()
        assertTrue(TestKit.waitUntil { cards() == 2 })
        // click taps the first DECLINE found, which belongs to the first booked ride.
        TestKit.click(home.get(), "DECLINE")
        assertTrue(TestKit.waitUntil { cards() == 1 && ride(first).getJSONArray("declinedBy").length() == 1 })

        val gone = book(JSONObject().put("ttlSec", 1))
        assertTrue(TestKit.waitUntil { cards() == 2 })
        // Real sleep past the 1 s ttlSec, since the server runs on real time.
        Thread.sleep(1200)
        // Cards are in arrival order: the second is the ride whose time is up on the server.
        val accepts = ArrayList<View>().also { home.get().window.decorView.findViewsWithText(it, "ACCEPT", View.FIND_VIEWS_WITH_TEXT) }
        accepts[1].performClick()
        assertTrue(TestKit.waitUntil { "This ride request has expired." in TestKit.texts(home.get()) && cards() == 1 })
        // The refused accept leaves the server's status unchanged.
        assertEquals("OFFERED", ride(gone).getString("status"))

        TestKit.click(home.get(), "ACCEPT")
        // peek leaves the intent queued so the next line can take it.
        assertTrue(TestKit.waitUntil { shadowOf(home.get()).peekNextStartedActivity()?.component?.className == ActiveRideActivity::class.java.name })
        assertTrue(shadowOf(home.get()).nextStartedActivity.getBooleanExtra("JUST_ACCEPTED", false))
        assertEquals("ACCEPTED", ride(next).getString("status"))
        // Accepting leaves OfferCenter with no held offers.
        assertTrue(OfferCenter.snapshot().isEmpty())
    }
}
