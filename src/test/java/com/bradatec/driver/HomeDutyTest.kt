/*
 * Tests going on and off duty from the home screen and the background services that follow, with
 * top-level helpers the other test files in the package also use. patchState edits the live server
 * state and reloads it, which drops sockets. bubble and awaitRegistered therefore wait until
 * FloatingBubbleService registers again, seen as lastSeenAt reappearing on the driver. book
 * creates rides and tickUntil advances timers. The tests tap the Go online dial, slide a thumb to
 * go offline, and check the server's isOnline flag, the services started and stopped, the location
 * sent and the refusal banners.
 */
package com.bradatec.driver

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.bradatec.driver.screens.WalletActivity
import com.bradatec.driver.verify.VerifyActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Test-only: edits the stand-in's live state (a running pass, a position, a ride...) and reloads it; sessions are kept.
 * The reload drops every socket, so the driver counts as seen again only when the bubble service registers anew.
 */
internal fun patchState(edit: (JSONObject) -> Unit) {
    // lastSeenAt is removed before the reload, so awaitRegistered can only pass once a socket
    // registers anew, not on the old value.
    val s = StubServer.get("/sim/state"); s.remove("httpStatus"); s.driver().remove("lastSeenAt"); edit(s)
    StubServer.post("/sim/reset", JSONObject().put("data", s))
}
/**
 * Finds the driver by driverId rather than position, and first throws when the id is absent. The
 * object returned is part of the state, so puts on it edit what patchState posts.
 */
internal fun JSONObject.driver(id: String = "D1001"): JSONObject =
    getJSONArray("drivers").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("driverId") == id } }
internal fun JSONObject.ride(id: String): JSONObject =
    getJSONArray("rides").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("rideId") == id } }
internal fun ride(id: String) = StubServer.get("/sim/state").ride(id)
/**
 * A pass ending three days (3 * 86400 s) from now, as an ISO instant string.
 */
internal fun JSONObject.withPass(): JSONObject = put("dutyPassExpiry", java.time.Instant.now().plusSeconds(3 * 86400).toString())

/** Test-only: D1001 on duty with a running pass, as after going online. */
internal fun goneOnline(c: Context) {
    // The server side is set here, and the native_driver_online preference in CapacitorStorage on
    // the next line sets the app side.
    patchState { it.driver().withPass().put("isOnline", true) }
    c.getSharedPreferences("CapacitorStorage", 0).edit().putBoolean("native_driver_online", true).commit()
}
/** Creates the bubble service and waits until its socket has registered with the stand-in. */
internal fun bubble(): ServiceController<FloatingBubbleService> =
    Robolectric.buildService(FloatingBubbleService::class.java).create().also { awaitRegistered() }
/**
 * check throws IllegalStateException if registration does not happen within TestKit.waitUntil's
 * wait.
 */
internal fun awaitRegistered() = check(TestKit.waitUntil { StubServer.get("/sim/state").driver().has("lastSeenAt") })
/** A rider books a ride through /sim/ (pickup Hawa Mahal, about 4 km from D1001); returns its id. */
internal fun book(b: JSONObject = JSONObject()): String =
    StubServer.post("/sim/ride", b).also { check(it.getJSONArray("offeredTo").length() == 1) { it.toString() } }.getString("rideId")
/** Runs the main looper's clock on by a second at a time (timers), for at most about [ms] of real time. */
internal fun tickUntil(ms: Long = 10000, cond: () -> Boolean): Boolean =
    TestKit.waitUntil(ms) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); cond() }

@RunWith(RobolectricTestRunner::class)
class HomeDutyTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every test starts logged in as TestKit's default driver.
     */
    @Before fun setUp() { StubServer.reset(); TestKit.grantAll(app); TestKit.login(app) }

    /**
     * Idles after setup so the screen's first requests and posted work have run.
     */
    private fun home() = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get().also { TestKit.idle() }
    /**
     * The dial is found by its content description rather than its text, and the first match is
     * used.
     */
    private fun goDial(h: NativeHomeActivity): View =
        ArrayList<View>().also { h.window.decorView.findViewsWithText(it, "Go online", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.first()
    private fun slideOffline(h: NativeHomeActivity) {
        val thumb = TestKit.find(h.window.decorView, "\u00BB")!!
        val t = SystemClock.uptimeMillis()
        // A down at x 0, then a move and an up at x 5000, far past any track width, all stamped
        // with one event time.
        for ((a, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 5000f, MotionEvent.ACTION_UP to 5000f))
            thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, 0f, 0))
    }
    /**
     * optBoolean gives false while isOnline is absent.
     */
    private fun serverOnline() = StubServer.get("/sim/state").driver().optBoolean("isOnline")

    /**
     * Tapping the dial puts the driver online and starts LocationService and
     * FloatingBubbleService, and a GPS fix reaches the server. Sliding offline clears isOnline,
     * stops the bubble and sends LocationService a duty=off command that makes it stop itself.
     */
    @Test fun goOnlineStartsServicesSharesLocationAndSlideGoesOffline() {
        patchState { it.driver().withPass() }
        val h = home()
        goDial(h).performClick()
        assertTrue(TestKit.waitUntil { serverOnline() })
        val started = ArrayList<String>()
        // Drains every started service intent each round and collects the names across rounds,
        // since the two services may start at different times.
        TestKit.waitUntil { started += generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }; started.size >= 2 }
        assertTrue(started.toString(), LocationService::class.java.name in started && FloatingBubbleService::class.java.name in started)

        // The location service sends each fix while on duty.
        val loc = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 26.95; longitude = 75.81; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // optJSONObject and optDouble keep the poll from throwing while the server has no location
        // yet.
        assertTrue(TestKit.waitUntil { StubServer.get("/sim/state").driver().optJSONObject("location")?.optDouble("lat") == 26.95 })

        slideOffline(h)
        assertTrue(TestKit.waitUntil { !serverOnline() })
        var stopped: android.content.Intent? = null
        assertTrue(TestKit.waitUntil { stopped = stopped ?: shadowOf(app).nextStoppedService; stopped != null })
        assertEquals(FloatingBubbleService::class.java.name, stopped!!.component!!.className)
        // Going offline also starts a service with duty=off. That intent is handed by hand to the
        // LocationService built above, to check that it stops itself.
        val off = shadowOf(app).nextStartedService
        assertEquals("off", off.getStringExtra("duty"))
        loc.onStartCommand(off, 0, 2)
        assertTrue(shadowOf(loc).isStoppedBySelf)
    }

    /**
     * Before any GPS fix, the bubble's ping still refreshes lastSeenAt but must never write
     * latitude 0.0, checked for 2 s.
     */
    @Test fun beforeTheFirstFixTheBubblesPingSendsNoPosition() {
        goneOnline(app)
        val svc = bubble()
        val seen = StubServer.get("/sim/state").driver().getString("lastSeenAt")
        // The first lastSeenAt comes from registration, so a changed value proves a later ping,
        // which tickUntil's clock steps bring about.
        assertTrue(tickUntil { StubServer.get("/sim/state").driver().getString("lastSeenAt") != seen })
        assertFalse(TestKit.waitUntil(2000) { StubServer.get("/sim/state").driver().getJSONObject("location").getDouble("lat") == 0.0 })
        svc.destroy()
    }

    /**
     * With no pass, going online is refused with a banner that opens WalletActivity. With a
     * pending selfie check, the refusal opens VerifyActivity, and the driver stays offline
     * throughout.
     */
    @Test fun refusalsShowTheServerMessageAndOpenVerificationOrWallet() {
        val h = home()
        goDial(h).performClick()
        assertTrue(TestKit.waitUntil { "Your duty pass has ended. Recharge to go online.\nTap here to continue." in TestKit.texts(h) })
        TestKit.click(h, "Tap here to continue.")
        assertEquals(WalletActivity::class.java.name, shadowOf(h).nextStartedActivity.component!!.className)

        patchState { it.driver().put("selfieVerification", JSONObject().put("status", "PENDING")) }
        goDial(h).performClick()
        assertTrue(TestKit.waitUntil { shadowOf(h).peekNextStartedActivity() != null })
        assertEquals(VerifyActivity::class.java.name, shadowOf(h).nextStartedActivity.component!!.className)
        assertTrue(TestKit.texts(h).toString(), "Verification needed before you can go online.\nTap here to continue." in TestKit.texts(h))
        assertEquals(false, serverOnline())
    }

    @Test fun aRideInProgressBlocksGoingOffline() {
        patchState { s ->
            s.driver().withPass().put("isOnline", true)
            // The first ride is copied through its JSON text, so the added ride is a separate
            // object rather than the same one put twice.
            val ride = JSONObject(s.getJSONArray("rides").getJSONObject(0).toString())
            s.getJSONArray("rides").put(ride.put("rideId", "ride_now").put("status", "STARTED").put("driverId", "D1001"))
        }
        // Sets the same app-side preference as goneOnline, which patchState alone does not touch.
        app.getSharedPreferences("CapacitorStorage", 0).edit().putBoolean("native_driver_online", true).commit()
        val h = home()
        slideOffline(h)
        // The slide is refused with the server's message, and the server still has the driver
        // online.
        assertTrue(TestKit.waitUntil { "A ride is going on. You cannot go offline now." in TestKit.texts(h) })
        assertTrue(serverOnline())
    }
}
