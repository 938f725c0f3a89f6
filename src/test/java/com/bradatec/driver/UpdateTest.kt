/*
 * Runs the app's update prompt end to end against StubServer. Each test rewrites the server's
 * state so it offers version 68, logs in, builds the home screen and then polls the most recent
 * dialog for expected texts. offer does the server and permission setup before the activity
 * exists, and dialogTexts and tapInDialog only ever look inside the latest dialog. The tests cover
 * an optional update that installs, a forced update whose download fails, and a detour through the
 * unknown-sources setting when installs are not allowed.
 */
package com.bradatec.driver

import android.app.Activity
import android.app.NotificationManager
import com.bradatec.driver.engine.Updates
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Updates.again() and TestKit.grantAll run before every test, ahead of any screen being built.
     */
    @Before fun setUp() { Updates.again(); TestKit.grantAll(app) }

    /** The stand-in offers version 68 at [url]; [forced] raises the minimum to it. */
    private fun offer(url: String, forced: Boolean): Activity {
        val data = StubServer.get("/sim/state")
        // With forced, minCode is 68, equal to latestCode. Otherwise it is 60, below the offered
        // 68. Worked through the tests, forced shows "Update needed" and optional shows "Update
        // now".
        data.put("appVersion", JSONObject().put("latestCode", 68).put("latestName", "2.57").put("minCode", if (forced) 68 else 60).put("updateUrl", url))
        // The reset comes before login and before the home screen is built, so both work from the
        // changed state.
        StubServer.post("/sim/reset", JSONObject().put("data", data))
        TestKit.login(app)
        // Installs are allowed by default here. The permission test withdraws this after offer
        // returns, before it taps anything.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        return Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
    }

    /**
     * Gives an empty list while no dialog exists, so waitUntil can poll it from the first moment
     * without throwing.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.let { TestKit.texts(it.window!!.decorView) } ?: emptyList()

    private fun tapInDialog(text: String) {
        // TestKit.idle follows the click so the next check sees whatever the click set off.
        TestKit.find(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick(); TestKit.idle()
    }

    @Test fun optionalUpdateDownloadsAndInstalls() {
        StubServer.reset()
        offer("https://api.example/apk/driver-68.apk", forced = false)
        assertTrue(TestKit.waitUntil { "Update now" in dialogTexts() })
        tapInDialog("Update now")
        // Robolectric's installer answers "installed" as soon as the session is committed.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification is matched on its "android.title" extra, the key behind
        // Notification.EXTRA_TITLE.
        assertTrue(TestKit.waitUntil { nm.allNotifications.any { it.extras.getString("android.title") == "App updated" } })
        assertTrue("Opening the installer... tap Update." in dialogTexts())
    }

    @Test fun failedForcedDownloadBringsThePromptBack() {
        StubServer.reset()
        offer("https://api.example/gone/driver-68.apk", forced = true)
        assertTrue(TestKit.waitUntil { "Update needed" in dialogTexts() })
        tapInDialog("Update now")
        // The text alone could still come from a dismissed dialog. isShowing confirms the prompt
        // is on screen again.
        assertTrue(TestKit.waitUntil { "Update needed" in dialogTexts() && ShadowDialog.getLatestDialog().isShowing })
        // No installer session exists, so the failed download never reached the package installer.
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun withoutInstallPermissionItOpensTheSettingAndResumes() {
        StubServer.reset()
        val home = offer("https://api.example/apk/driver-68.apk", forced = false)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertTrue(TestKit.waitUntil { "Update now" in dialogTexts() })
        tapInDialog("Update now")
        assertTrue("Allow updates" in dialogTexts())
        tapInDialog("OK")
        // The intent is read from Robolectric's record of started activities; the settings screen
        // itself never opens.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(home).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Permission is granted as if the user came back from the setting, then the flow is
        // resumed by calling Updates.ask on the same home activity.
        Updates.ask(home)
        // Either text passes, since the download may already be finished by the time the dialog is
        // read.
        assertTrue(TestKit.waitUntil { "Downloading the new version..." in dialogTexts() || "Opening the installer... tap Update." in dialogTexts() })
    }
}
