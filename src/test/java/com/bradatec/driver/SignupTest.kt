package com.bradatec.driver

import android.content.Context
import android.telephony.SmsManager
import android.widget.CheckBox
import com.bradatec.driver.login.SignupActivity
import com.bradatec.driver.screens.DocsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignupTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StubServer.reset(); TestKit.grantAll(app) }

    private fun open() = Robolectric.buildActivity(SignupActivity::class.java).setup().get()

    private fun tickTerms(a: SignupActivity) = TestKit.find(a.window.decorView, "I accept")!!.let {
        ((it.parent as android.view.ViewGroup).getChildAt(0) as CheckBox).isChecked = true
    }

    @Test fun signupSendsSmsCreatesAccountAndOpensKycDocs() {
        // The second driver leaves the optional UPI ID empty, and none is stored for him.
        for ((phone, upi) in listOf("9123456789" to "raj@upi", "9123456780" to "")) {
            val a = open()
            Sms.fill(a, "Raj Singh", phone, "", upi)
            TestKit.click(a, "VERIFY NUMBER & CREATE ACCOUNT")
            // The first tap, before the terms are ticked, only shows this error.
            assertTrue("Please accept the Terms & Conditions." in TestKit.texts(a))
            tickTerms(a)
            TestKit.click(a, "VERIFY NUMBER & CREATE ACCOUNT")
            Sms.dialogClick("OK")
            // Sent but not yet at the gateway: only the check's session is known.
            Sms.deliver(a.getSystemService(SmsManager::class.java), phone, reach = false)
            Sms.dialogClick("OK")
            val docs = TestKit.waitUntil { shadowOf(a).peekNextStartedActivity() != null }.let { shadowOf(a).nextStartedActivity }
            assertEquals(DocsActivity::class.java.name, docs.component!!.className)
            // The new driver is the last entry in the server's list.
            val driver = StubServer.get("/sim/state").getJSONArray("drivers").let { it.getJSONObject(it.length() - 1) }
            assertEquals(listOf("kyc", driver.getString("driverId"), phone, "Raj Singh"),
                listOf("mode", "driverId", "phone", "name").map { docs.getStringExtra(it) })
            // For the second driver the stored UPI ID is the empty string.
            assertEquals(upi, driver.getString("upiId"))
            // Account creation also leaves an app token in storage.
            assertTrue(app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).contains("67_app_token"))
        }
    }

    @Test fun knownNumberIsRefusedBeforeAnySms() {
        val a = open()
        Sms.fill(a, "Ravi Kumar", "9876543210")
        tickTerms(a)
        TestKit.click(a, "VERIFY NUMBER & CREATE ACCOUNT")
        assertTrue(TestKit.waitUntil { "This number is already registered. Please log in." in TestKit.texts(a) })
        assertNull(shadowOf(a).lastRequestedPermission)
        // null means no text message was sent at all.
        assertNull(shadowOf(a.getSystemService(SmsManager::class.java)).lastSentTextMessageParams)
    }
}
