/*
 * Tests the SMS login. The driver fills vehicle and phone and the app sends an SMS from a chosen
 * SIM. The test carries that SMS to StubServer's /sim/sms gateway and reports it sent through the
 * SMS's sent intent. Outcomes checked are home with a stored session and token, a sign-up notice
 * with no SMS, a refusal with no session, the documents screen for KYC or an extra document, and
 * an owner-approval wait that survives a restart and ends on approval or refusal. proveAndLogin
 * chains the fill, dialog and delivery steps, and next waits for the started activity.
 */
package com.bradatec.driver

import android.Manifest
import android.app.Activity
import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.widget.EditText
import com.bradatec.driver.login.LoginActivity
import com.bradatec.driver.screens.DocsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * CapacitorStorage is where the session JSON and the app token are checked after login.
     */
    private val store get() = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)

    @Before fun setUp() { StubServer.reset(); TestKit.grantAll(app) }

    /** Logs in on one SIM up to the SMS reaching the server's gateway. */
    private fun proveAndLogin(vehicle: String, phone: String): ActivityController<LoginActivity> {
        val c = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val a = c.get()
        Sms.fill(a, vehicle, phone)
        TestKit.click(a, "VERIFY NUMBER & LOG IN")
        // Only OK is clicked here, with no SIM choice; these tests run without the two
        // subscriptions the first test sets up.
        Sms.dialogClick("OK")
        Sms.deliver(a.getSystemService(SmsManager::class.java), phone)
        return c
    }

    /**
     * Waits up to 15 s and then takes the intent off the queue. If nothing was started, the result
     * is null and the caller's component access fails.
     */
    private fun next(a: Activity) = TestKit.waitUntil(15000) { shadowOf(a).peekNextStartedActivity() != null }
        .let { shadowOf(a).nextStartedActivity }

    /**
     * With two active SIMs, a too-short number is rejected on the device. A denied SEND_SMS is
     * requested and granted by hand. The driver then picks SIM 2, whose SmsManager carries the
     * SMS, and the server's answer opens home with D1001's session and a token.
     */
    @Test fun loginProvesNumberBySmsFromChosenSimAndOpensHome() {
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Jio").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Airtel").buildSubscriptionInfo())
        val tm = app.getSystemService(TelephonyManager::class.java)
        // Subscription 2 is given the same TelephonyManager, so a lookup for that subscription
        // returns a working one.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(2, tm)
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Sms.fill(a, "rj14 ta 1234", "98765")
        TestKit.click(a, "VERIFY NUMBER & LOG IN")
        assertTrue("Enter a correct 10 digit mobile number." in TestKit.texts(a))
        Sms.fill(a, "rj14 ta 1234", "9876543210")
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        TestKit.click(a, "VERIFY NUMBER & LOG IN")
        assertTrue(TestKit.waitUntil { shadowOf(a).lastRequestedPermission != null })
        val req = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(*req.requestedPermissions)
        // An all-zero IntArray reports every permission granted, as PERMISSION_GRANTED is 0.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        // Takes one started activity off the queue, so next later sees the one that login starts.
        shadowOf(a).nextStartedActivity
        Sms.dialogClick("SIM 2 (Airtel)")
        Sms.dialogClick("OK")
        // The SMS is read from subscription 2's SmsManager, which shows the chosen SIM sent it.
        Sms.deliver(a.getSystemService(SmsManager::class.java).createForSubscriptionId(2), "9876543210")
        assertEquals(NativeHomeActivity::class.java.name, next(a).component!!.className)
        // The fallback "{}" makes a missing session fail on getString rather than on a null.
        assertEquals("D1001", JSONObject(store.getString("67_driver_session", "{}")!!).getString("driverId"))
        assertTrue(store.contains("67_app_token"))
    }

    @Test fun unknownNumberIsToldToSignUpWithoutSms() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        Sms.fill(a, "RJ14TA1234", "9123456789")
        TestKit.click(a, "VERIFY NUMBER & LOG IN")
        assertTrue(TestKit.waitUntil { "This number is not registered. Please sign up." in TestKit.texts(a) })
        // No SMS was sent at all, so the server decided before any SMS step.
        assertNull(shadowOf(a.getSystemService(SmsManager::class.java)).lastSentTextMessageParams)
    }

    @Test fun refusedLoginShowsServersMessage() {
        val a = proveAndLogin("RJ14TB5678", "9876543210").get()
        assertTrue(TestKit.waitUntil(15000) { "This vehicle is not linked to your account." in TestKit.texts(a) })
        // The refusal leaves no session stored.
        assertNull(store.getString("67_driver_session", null))
    }

    @Test fun needsKycAndExtraDocOpenDocuments() {
        // This vehicle and number lead to documents in kyc mode, with the driver's id, phone and
        // name as extras.
        val kyc = next(proveAndLogin("RJ14TC9012", "9798765432").get())
        assertEquals(DocsActivity::class.java.name, kyc.component!!.className)
        assertEquals(listOf("kyc", "D1003", "9798765432", "Anita Verma"),
            listOf("mode", "driverId", "phone", "name").map { kyc.getStringExtra(it) })
        val data = StubServer.get("/sim/state")
        // drivers[0] is D1001, so the extra document is asked of the driver who logs in next.
        data.getJSONArray("drivers").getJSONObject(0).getJSONObject("documents").put("additionalDocName", "Police certificate")
        StubServer.post("/sim/reset", JSONObject().put("data", data))
        val extra = next(proveAndLogin("RJ14TA1234", "9876543210").get())
        assertEquals(listOf("extra", "D1001", "Police certificate"),
            listOf("mode", "driverId", "extraName").map { extra.getStringExtra(it) })
    }

    @Test fun ownerApprovalWaitSurvivesRestartAndEndsOnApproval() {
        // This vehicle and number pair puts login into the owner wait. The wait is stored on the
        // server with an authCode, and a fresh LoginActivity must show the same code after the
        // first is destroyed.
        val c = proveAndLogin("RJ14TB5678", "9812345678")
        assertTrue(TestKit.waitUntil(15000) { "WAITING FOR OWNER..." in TestKit.texts(c.get()) })
        c.pause().stop().destroy()
        val code = StubServer.get("/sim/state").getJSONArray("loginWaits").getJSONObject(0).getInt("authCode")
        val b = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(code.toString() in TestKit.texts(b))
        // Approval posted for the wait's phone and code lets the waiting login finish as D1002.
        StubServer.post("/sim/owner", JSONObject().put("phone", "9812345678").put("code", code))
        assertEquals(NativeHomeActivity::class.java.name, next(b).component!!.className)
        assertEquals("D1002", JSONObject(store.getString("67_driver_session", "{}")!!).getString("driverId"))
    }

    @Test fun ownerRefusalResetsTheButton() {
        val a = proveAndLogin("RJ14TB5678", "9812345678").get()
        assertTrue(TestKit.waitUntil(15000) { "WAITING FOR OWNER..." in TestKit.texts(a) })
        // approve false with a reason: the reason shows and the login button text returns.
        StubServer.post("/sim/owner", JSONObject().put("phone", "9812345678").put("approve", false).put("reason", "Not my driver."))
        assertTrue(TestKit.waitUntil { "Not my driver." in TestKit.texts(a) && "VERIFY NUMBER & LOG IN" in TestKit.texts(a) })
    }
}

/** The driver's side of the SMS check: fields, dialogs, and the phone network carrying the SMS. */
object Sms {
    /**
     * Collects EditTexts depth-first in layout order and fills them by position. More values than
     * fields throws IndexOutOfBoundsException.
     */
    fun fill(a: Activity, vararg values: String) {
        val edits = ArrayList<EditText>()
        fun walk(v: android.view.View) { if (v is EditText) edits.add(v) else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(a.window.decorView)
        values.forEachIndexed { i, s -> edits[i].setText(s) }
    }

    fun dialogClick(text: String) {
        var v: android.view.View? = null
        // Polls for a showing dialog that holds the text; isShowing skips a dismissed dialog that
        // is still the latest one.
        TestKit.waitUntil { v = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { TestKit.find(it.window!!.decorView, text) }; v != null }
        (v ?: throw AssertionError("No dialog with \"$text\"")).performClick(); TestKit.idle()
    }

    /** Hands the app's SMS to the server's gateway (unless [reach] is false) and reports it sent, as the network does. */
    fun deliver(sms: SmsManager, from: String, reach: Boolean = true) {
        // Waits for the app to send, then clears the record, so a later deliver call waits for a
        // new SMS.
        assertTrue("no SMS sent", TestKit.waitUntil { shadowOf(sms).lastSentTextMessageParams != null })
        val p = shadowOf(sms).lastSentTextMessageParams
        shadowOf(sms).clearLastSentTextMessageParams()
        // The gateway must answer with httpStatus 200. With reach false, the SMS never arrives but
        // is still reported sent.
        if (reach) assertEquals(200, StubServer.post("/sim/sms", JSONObject().put("from", from)
            .put("to", p.destinationAddress).put("text", p.text)).getInt("httpStatus"))
        // RESULT_OK through the sent PendingIntent is the report that the SMS left the phone.
        p.sentIntent.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null)
        TestKit.idle()
    }
}
