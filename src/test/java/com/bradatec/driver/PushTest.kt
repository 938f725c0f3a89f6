package com.bradatec.driver

import android.content.Context
import com.bradatec.driver.screens.NoticesActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StubServer.reset(); TestKit.grantAll(app); TestKit.login(app) }

    /**
     * optString gives an empty string when the first driver has no token.
     */
    private fun serverToken() = StubServer.get("/sim/state").getJSONArray("drivers").getJSONObject(0).optString("fcmToken")

    @Test fun homeSendsThePushTokenToTheServer() {
        Robolectric.buildActivity(NativeHomeActivity::class.java).setup()
        val sp = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
        // Waits for the sent-token key before comparing it with the server's copy.
        assertTrue(TestKit.waitUntil { sp.getString("sent_fcm_token", "")!!.isNotEmpty() })
        assertEquals(sp.getString("latest_fcm_token", ""), serverToken())
    }

    @Test fun noticeShowsOnHomeAndInNoticesNewestFirst() {
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        val svc = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        svc.onMessageReceived(RemoteMessage(mapOf("title" to "Holiday", "message" to "Office closed on Friday")))
        svc.onMessageReceived(RemoteMessage(mapOf("title" to "Rates", "message" to "New rates from Monday")))
        assertTrue(TestKit.waitUntil(3000) { TestKit.texts(home).any { "New rates from Monday" in it } })
        val notices = TestKit.texts(Robolectric.buildActivity(NoticesActivity::class.java).setup().get())
        // Passes only if both are present and the newer comes first; a missing older notice gives
        // an empty range, a missing newer one an index of -1.
        assertTrue(notices.toString(), notices.indexOf("New rates from Monday") in 0 until notices.indexOf("Office closed on Friday"))
        // Default true, so the check fails unless the flag was written false.
        assertEquals(false, app.getSharedPreferences("NativeNotices", Context.MODE_PRIVATE).getBoolean("unread", true))
    }
}
