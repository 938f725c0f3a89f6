/*
 * Robolectric tests of the home drawer's settings and of back handling. Alert volume is set by a
 * key press on the drawer's seek bar and read from stored preferences, theme is checked by the
 * page color, and language by a translated label. Back finishes an inner screen that is not the
 * task root. On home, back first closes the drawer, then shows a toast, and moves the task back on
 * the second press without finishing.
 */
package com.bradatec.driver

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.bradatec.driver.engine.OfferCenter
import com.bradatec.driver.screens.TripsActivity
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Theme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The drawer's settings on the home screen, and the back button on inner and root screens. */
@RunWith(RobolectricTestRunner::class)
class SettingsBackTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StubServer.reset(); TestKit.grantAll(app); TestKit.login(app) }
    /** Language, theme and the offer listener live in process-wide objects: back to the defaults for the next tests. */
    @After fun restore() { I18n.set(app, "en"); Theme.set(app, "dark"); OfferCenter.listener = null }

    private fun home() = Robolectric.buildActivity(NativeHomeActivity::class.java).setup()
    /**
     * Runs one second of looper time so posts delayed up to a second run before the checks.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Depth-first list of every view, groups included, which TestKit.texts does not give.
     */
    private fun all(v: View): List<View> = listOf(v) + (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList())
    /**
     * Background color of the content view's root; the cast throws if it is not a plain color.
     */
    private fun page(a: android.app.Activity) = ((a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)).background as ColorDrawable).color

    @Test fun languageThemeAndAlertVolumeFromTheDrawer() {
        val c = home()
        TestKit.click(c.get(), "☰")
        val bar = all(c.get().window.decorView).filterIsInstance<SeekBar>().single()
        // One left key step; the stored value moves from the default 100 to 95.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(95, app.getSharedPreferences("NativeState", 0).getInt("alertVol", 100))

        assertEquals(0xFF22262B.toInt(), page(c.get()))
        TestKit.click(c.get(), "Light")
        settle()
        assertEquals("light", Theme.mode(app))
        assertEquals(0xFFE6EAF0.toInt(), page(c.get()))

        TestKit.click(c.get(), "☰")
        TestKit.click(c.get(), "हिन्दी")
        settle()
        assertTrue(TestKit.texts(c.get()).toString(), "मेरी प्रोफ़ाइल" in TestKit.texts(c.get()))
        assertTrue(I18n.isHindi(app))
    }

    @Test fun backClosesInnerScreensAndAsksTwiceOnTheRoot() {
        val trips = Robolectric.buildActivity(TripsActivity::class.java).setup().get()
        // Not the task root, so back should finish the screen instead of taking the root
        // behaviour.
        shadowOf(trips).setIsTaskRoot(false)
        trips.onBackPressed()
        assertTrue(trips.isFinishing)

        val h = home().get()
        TestKit.click(h, "☰"); settle()
        val close = TestKit.find(h.window.decorView, "✕")!!
        assertTrue(close.isShown)
        // The first back only closes the open drawer.
        h.onBackPressed(); settle()
        assertFalse(close.isShown)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))   // the test clock starts near 0, a phone's never does
        h.onBackPressed()
        assertEquals("Press back once more to minimise the app", ShadowToast.getTextOfLatestToast())
        // The first press on the root shows the toast and does not leave.
        assertFalse(shadowOf(h).isTaskMovedToBack)
        h.onBackPressed()
        assertTrue(shadowOf(h).isTaskMovedToBack)
        // The second press moves the task back but keeps the activity.
        assertFalse(h.isFinishing)
    }
}
