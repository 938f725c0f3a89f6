package com.bradatec.driver

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bradatec.driver.login.TermsActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app reaches the stand-in server through the hosts file and TLS: the terms screen shows the served terms. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @Before fun reset() = StubServer.reset()

    @Test fun termsScreenShowsServedTerms() {
        val terms = StubServer.get("/sim/state").getJSONArray("terms")
        val first = terms.getJSONObject(0).getString("t")
        val last = terms.getJSONObject(terms.length() - 1).getString("b")
        val act = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        var shown = emptyList<String>()
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = texts(act.window.decorView)
            if (last in shown) break
            Thread.sleep(100)
        }
        assertTrue(shown.toString(), first in shown && last in shown)
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
