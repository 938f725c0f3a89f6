/*
 * Robolectric tests of server pushes to a logged-in, online driver through the bubble service's
 * socket. A force_logout push only takes effect once the server's own session has ended. A duty
 * error turns the driver offline, stops the location service and leaves a notice on home.
 */
package com.bradatec.driver

import com.bradatec.driver.login.LoginActivity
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
import org.robolectric.android.controller.ServiceController

/** Server pushes on the bubble socket: force logout (checked with the server first), duty error. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("CapacitorStorage", 0)
    private lateinit var svc: ServiceController<FloatingBubbleService>

    @Before fun setUp() {
        StubServer.reset(); TestKit.grantAll(app); TestKit.login(app); goneOnline(app)
        svc = bubble()
    }
    @After fun tearDown() { svc.destroy() }

    /**
     * Also asserts the server delivered to exactly one socket, the bubble's.
     */
    private fun push(event: String, message: String = "") =
        assertEquals(1, StubServer.post("/sim/push", JSONObject().put("driverId", "D1001").put("event", event).put("message", message)).getInt("sockets"))

    @Test fun forceLogoutOnlyWhenTheServerSaysTheSessionIsInvalid() {
        push("force_logout")
        // The condition never holds, so this only advances for the full bound, giving the push
        // time to act.
        tickUntil(3000) { false }
        // The server still holds the session, so the stored one stays.
        assertTrue(prefs.contains("67_driver_session"))

        StubServer.post("/sim/end-session", JSONObject().put("driverId", "D1001").put("notify", true))
        assertTrue(tickUntil { !prefs.contains("67_driver_session") })
        // readOnlineFlag's default is true, so a missing flag would fail here.
        assertTrue(prefs.getBoolean("native_logged_out", false) && !FloatingBubbleService.readOnlineFlag(app, true))
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        // With the session cleared, home sends the driver to login.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test fun dutyErrorPutsTheDriverOfflineWithANoticeOnHome() {
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup()
        push("duty_error", "Your duty pass has ended.")
        // Stopping the services is SessionGuard's last step.
        assertTrue(TestKit.waitUntil { shadowOf(app).nextStoppedService?.component?.className == LocationService::class.java.name })
        assertTrue(!FloatingBubbleService.readOnlineFlag(app, true))
        // The notice is looked for after home resumes.
        home.pause().resume()
        assertTrue(TestKit.waitUntil { "Your duty pass has ended." in TestKit.texts(home.get()) })
        // The go-online prompt showing confirms home's offline state.
        assertTrue(TestKit.find(home.get().window.decorView, "Tap to go online")!!.isShown)
    }
}
