package com.bradatec.driver

import com.bradatec.driver.login.TermsActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TermsTest {
    private fun serve(terms: JSONArray): List<String> {
        StubServer.reset()
        // Resets with the current state as data, its terms replaced by the given array.
        StubServer.post("/sim/reset", StubServer.get("/sim/state").let { JSONObject().put("data", it.put("terms", terms)) })
        val a = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        // Waits for more than four texts; the result is ignored, so a timeout still returns
        // whatever is shown.
        TestKit.waitUntil { TestKit.texts(a).size > 4 }
        return TestKit.texts(a)
    }

    /** The served file also holds the shipped Hindi block after the English one; only the English items show. */
    @Test fun termsShowOneCardPerServedItemWithoutLogin() {
        val shown = serve(JSONArray().put(JSONObject().put("t", "1. Fares").put("b", "Say \"no\" to extra.\nAlways."))
            .put(JSONObject().put("t", "2. Safety").put("b", "Use the OTP.")))
        assertEquals(shown.toString(), listOf("1. Fares", "Say \"no\" to extra.\nAlways.", "2. Safety", "Use the OTP."), shown.takeLast(4))
    }

    @Test fun noServedTermsShowTheNotLoadedLine() {
        assertTrue(serve(JSONArray()).last().startsWith("The terms could not be loaded."))
    }
}
