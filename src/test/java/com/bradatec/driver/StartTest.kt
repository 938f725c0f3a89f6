/*
 * Robolectric tests of where the launcher's home screen sends the driver at start: to permissions
 * when none are granted, to login when they are but no session is stored, and home stays open when
 * a session exists and the classic extra is set.
 */
package com.bradatec.driver

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.bradatec.driver.login.LoginActivity
import com.bradatec.driver.ui.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun launcherAsksPermissionsThenLogin() {
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        // Idles the main looper so any start that home posts has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PermissionActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test fun withPermissionsTheLauncherOpensLogin() {
        // Grants only; no login is stored, so login comes next.
        TestKit.grantAll(RuntimeEnvironment.getApplication())
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test fun theClassicStartWithASavedLoginStaysHome() {
        val app = RuntimeEnvironment.getApplication()
        StubServer.reset(); TestKit.grantAll(app); TestKit.login(app)
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java,
            Intent(app, NativeHomeActivity::class.java).putExtra("classic", true)).setup().get()
        // Staying home is checked as home not finishing.
        assertFalse(home.isFinishing)
    }
}
