package com.bradatec.driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bradatec.driver.screens.SosActivity
import com.bradatec.driver.screens.SupportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportSosTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StubServer.reset(); TestKit.grantAll(app); TestKit.login(app) }

    /** Taps the drawer row [label] on the home screen and opens the screen it starts. */
    private fun fromDrawer(label: String): Activity {
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        TestKit.idle()
        // Each nextStartedActivity call removes one queued start, so the loop drains starts made
        // while opening home and the row's start is the only one left.
        while (shadowOf(home).nextStartedActivity != null) { }
        // Clicks the label's parent view, the row holding it.
        rows(home.window.decorView).first { it.text.toString() == label }.let { (it.parent as View).performClick() }
        val i = shadowOf(home).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
    }

    /**
     * EditText is a TextView, so input fields are collected too, in tree order.
     */
    private fun rows(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { rows(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun fields(a: Activity) = rows(a.window.decorView).filterIsInstance<EditText>()

    @Test fun supportSendsAMessageThatShowsInTheThread() {
        val a = fromDrawer("Support")
        assertTrue(a is SupportActivity)
        assertTrue(TestKit.waitUntil { "No messages yet. Write to us below." in TestKit.texts(a) })
        TestKit.click(a, "Send")
        assertTrue("Message cannot be empty." in TestKit.texts(a))

        fields(a)[0].setText("The meter shows the wrong fare")
        TestKit.click(a, "Send")
        assertTrue(TestKit.waitUntil { "You" in TestKit.texts(a) })
        assertTrue(TestKit.texts(a).containsAll(listOf("The meter shows the wrong fare", "Sent")))
        val kept = StubServer.get("/sim/state").getJSONObject("support").getJSONArray("D1001")
        assertEquals("The meter shows the wrong fare", kept.getJSONObject(0).getString("text"))
    }

    @Test fun sosDialsSavesFamilyNumbersAndTextsThem() {
        val a = fromDrawer("SOS")
        assertTrue(a is SosActivity)
        TestKit.click(a, "Emergency (112)")
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:112", dial.data.toString())

        // Numbers go in the first and third fields, the latter with spaces around it.
        fields(a)[0].setText("9000000001"); fields(a)[2].setText(" 9000000002 ")
        TestKit.click(a, "Save numbers")
        val again = Robolectric.buildActivity(SosActivity::class.java).setup().get()
        // Reopened, the saved numbers are packed and trimmed: " 9000000002 " from the third field
        // shows in the second, and the empty second field is dropped.
        assertEquals(listOf("9000000001", "9000000002", "", ""), fields(again).map { it.text.toString() })

        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 26.9124; longitude = 75.7873; time = System.currentTimeMillis() })
        TestKit.click(again, "SEND emergency message")
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        // Only the last send is held, and it went to the second saved number.
        assertEquals("9000000002", sms.destinationAddress)
        // Coordinates are written with five decimals: 26.9124 becomes 26.91240.
        assertEquals("SOS! Ravi Kumar (RJ14TA1234) needs help. Last known location: https://maps.google.com/?q=26.91240,75.78730", sms.text)
    }
}
