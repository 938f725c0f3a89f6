/*
 * Robolectric tests of PermissionActivity's path to the home screen and of the back-button skip.
 * Allow All makes one runtime request; after that each resume opens the next settings screen whose
 * setting is still off, with shadow settings standing in for the driver's choices. A skip recorded
 * by back keeps the home screen from reopening the permission screen until twelve hours have
 * passed.
 */
package com.bradatec.driver

import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import com.bradatec.driver.login.LoginActivity
import com.bradatec.driver.ui.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each satisfied item shows a tick mark, so the count rises as grants are made.
     */
    private fun ticks(a: PermissionActivity) = TestKit.texts(a).count { it == "\u2713" }

    @Test fun allowAllAsksOnceThenEachSettingsScreenThenHome() {
        val c = Robolectric.buildActivity(PermissionActivity::class.java).setup()
        val a = c.get()
        assertEquals(0, ticks(a))
        TestKit.click(a, "ALLOW ALL")
        val req = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*req.requestedPermissions)
        // Robolectric only records the request; the result callback runs when the test calls it,
        // after the shadow grants.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        TestKit.idle()
        assertEquals(5, ticks(a))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming is how the screen rechecks and moves on to the next setting.
        c.pause().resume()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        c.pause().resume()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(a).nextStartedActivity.action)
        // Full-screen left off: back on the screen, the driver is told and goes on with "Not now".
        c.pause().resume()
        assertEquals(7, ticks(a))
        Sms.dialogClick("Not now")
        assertEquals(NativeHomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Still the first request: the resumes never asked for runtime permissions again.
        assertEquals(req, shadowOf(a).lastRequestedPermission)
    }

    @Test fun backRecordsASkipThatHoldsTwelveHours() {
        val a = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals(NativeHomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        // The skip is honoured, and with no stored login home goes on to login.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        val prefs = app.getSharedPreferences("NativePerms", Context.MODE_PRIVATE)
        // Backdates skippedAt by 12 × 3600_000 + 1000 = 43,201,000 ms, one second past the hold.
        prefs.edit().putLong("skippedAt", prefs.getLong("skippedAt", 0) - 12 * 3600_000L - 1000).commit()
        val again = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        assertEquals(PermissionActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
