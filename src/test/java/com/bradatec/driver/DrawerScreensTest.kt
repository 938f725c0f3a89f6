/*
 * Drives each drawer screen against StubServer after a TestKit login, then checks the texts the
 * screen shows, the activities it starts and the server state it leaves behind. setUp resets the
 * server for each test. Before a screen opens, serve can rewrite the served state to add a stored
 * photo, gateway errors or a tighter rate limit. Helpers walk the view tree to find widgets by
 * type and click dialog buttons by their text. The Go-To test also opens NativeHomeActivity and
 * feeds it offers through OfferCenter, and the refer test decodes the drawn QR bitmap with ZXing.
 */
package com.bradatec.driver

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import com.bradatec.driver.engine.OfferCenter
import com.bradatec.driver.login.LoginActivity
import com.bradatec.driver.screens.AnalyticsActivity
import com.bradatec.driver.screens.GoToActivity
import com.bradatec.driver.screens.ProfileActivity
import com.bradatec.driver.screens.RateActivity
import com.bradatec.driver.screens.ReferActivity
import com.bradatec.driver.screens.TripsActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The drawer's screens against the stand-in: profile, trips, performance, per-km rate, Go-To, refer. */
@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {
    /**
     * A getter rather than a stored value, so each access asks RuntimeEnvironment for the
     * application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * No login happens here, so each test logs in as the driver its served data needs.
     */
    @Before fun setUp() { StubServer.reset(); TestKit.grantAll(app) }

    /**
     * setup runs create, start and resume, so the views exist and the screen's first loads have
     * begun before the test looks.
     */
    private fun <T : Activity> open(c: Class<T>): T = Robolectric.buildActivity(c).setup().get()
    /**
     * When the text never appears within TestKit.waitUntil's wait, the failure message lists every
     * text on the screen, which makes a mismatch easy to read.
     */
    private fun shows(a: Activity, text: String) = assertTrue("\"$text\" not in ${TestKit.texts(a)}", TestKit.waitUntil { TestKit.find(a.window.decorView, text) != null })
    /**
     * Only the most recent dialog is searched, and each !! fails the test at once if the window or
     * the text is missing. The idle afterwards lets the click's work run.
     */
    private fun tapInDialog(text: String) { TestKit.find(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick(); TestKit.idle() }
    /**
     * Depth-first list of a view and all its descendants, parent before children.
     */
    private fun all(v: View): List<View> = listOf(v) + (if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList())
    /**
     * Reified so the type filter works at runtime; a call such as views<SeekBar>(root).single()
     * then also asserts that exactly one such widget exists.
     */
    private inline fun <reified T : View> views(v: View): List<T> = all(v).filterIsInstance<T>()
    /** The served state with [edit] applied, loaded as the stand-in's state (sessions kept). */
    private fun serve(edit: (JSONObject) -> Unit) {
        // Drops the httpStatus field that comes with the reply, so only the state itself is posted
        // back to /sim/reset.
        val s = StubServer.get("/sim/state").apply { remove("httpStatus") }
        edit(s); StubServer.post("/sim/reset", JSONObject().put("data", s))
    }

    /**
     * D1002's record shows in every section and the My trips row opens TripsActivity. Deletion is
     * refused while the tax wallet holds money.
     */
    @Test fun profileShowsTheRecordAndRefusesDeletingWithTaxMoney() {
        TestKit.login(app, "D1002")
        val p = open(ProfileActivity::class.java)
        shows(p, "Sunil Meena")
        for (t in listOf("Personal", "Vehicle", "Verification", "Activity", "Quick links", "9812345678", "RJ14TB5678", "Hyundai", "Free rides")) shows(p, t)
        (TestKit.find(p.window.decorView, "My trips")!!.parent as View).performClick()
        assertEquals(TripsActivity::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
        TestKit.click(p, "Delete my account")
        tapInDialog("DELETE")
        shows(p, "Your tax wallet still has ₹150")
        // The trips intent was already taken off the queue above, so null here means the refused
        // deletion started nothing, and the token is still there.
        assertTrue(NativeAuth.token(app).isNotEmpty() && shadowOf(p).nextStartedActivity == null)
    }

    /**
     * With a stored selfie, the profile draws it as a bitmap. Deletion then starts LoginActivity,
     * leaves an empty token and removes D1001 from the server's drivers.
     */
    @Test fun deletingTheAccountWipesTheSessionAndOpensLogin() {
        // A 1x1 PNG as the signup selfie, as the documents upload stores it.
        serve { it.getJSONArray("drivers").getJSONObject(0).getJSONObject("documents").put("selfiePhoto",
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==") }
        TestKit.login(app, "D1001")
        val p = open(ProfileActivity::class.java)
        shows(p, "Ravi Kumar")
        // Any ImageView holding a BitmapDrawable shows that the data URL was turned into an image.
        assertTrue(TestKit.waitUntil { views<ImageView>(p.window.decorView).any { it.drawable is BitmapDrawable } })
        TestKit.click(p, "Delete my account")
        tapInDialog("DELETE")
        // Deletion finishes later, so the test waits for a started activity before taking it with
        // nextStartedActivity.
        assertTrue(TestKit.waitUntil { shadowOf(p).peekNextStartedActivity() != null })
        assertEquals(LoginActivity::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
        assertEquals("", NativeAuth.token(app))
        // Searches the serialized drivers array for the exact id pair, so any record left with
        // that id fails the test.
        assertFalse("\"driverId\":\"D1001\"" in StubServer.get("/sim/state").getJSONArray("drivers").toString())
    }

    @Test fun anErrorPageInsteadOfJsonLeavesEachScreenStanding() {
        TestKit.login(app, "D1001")
        // Login comes first, and only then do the listed paths start answering with an error page
        // instead of JSON. Each screen opened below must still show its fallback or unaffected
        // text.
        serve { it.put("badGateway", JSONArray(listOf("/api/driver/profile", "/api/driver/trip-history", "/api/analytics/driver/D1001"))) }
        shows(open(ProfileActivity::class.java), "Profile not found")
        shows(open(ReferActivity::class.java), "Profile not found")
        shows(open(RateActivity::class.java), "Allowed for HATCHBACK: ₹9 to ₹20 per km")
        shows(open(TripsActivity::class.java), "No trips yet.")
        shows(open(AnalyticsActivity::class.java), "Cancelled after accept")
    }

    /**
     * D1001's two trips are summed into the earned line and listed with their route and cancel
     * reason. D1002 has none and gets the empty text, and logging in again switches the session
     * within the same test.
     */
    @Test fun tripsListTheEarnedTotalOrSayNone() {
        TestKit.login(app, "D1001")
        val t = open(TripsActivity::class.java)
        shows(t, "Last 2 trips: earned ₹240")
        for (s in listOf("Jaipur Junction, Station Road  →  World Trade Park, Malviya Nagar", "Cancelled", "Rider not at pickup")) shows(t, s)
        TestKit.login(app, "D1002")
        shows(open(TripsActivity::class.java), "No trips yet.")
    }

    @Test fun performanceShowsTheThreeCounts() {
        TestKit.login(app, "D1001")
        val a = open(AnalyticsActivity::class.java)
        shows(a, "Cancelled after accept")
        val t = TestKit.texts(a)
        // Slices from the number before Accepted through the last label, pinning both the counts
        // and the number-then-label order: 2 accepted, 1 declined, 1 cancelled after accept.
        assertEquals(listOf("2", "Accepted", "1", "Declined", "1", "Cancelled after accept"), t.subList(t.indexOf("Accepted") - 1, t.indexOf("Cancelled after accept") + 1))
    }

    @Test fun perKmRateIsAppliedOrRefusedWithTheServersMessage() {
        TestKit.login(app, "D1001")
        val r = open(RateActivity::class.java)
        shows(r, "Allowed for SEDAN: ₹12 to ₹25 per km")
        // The SeekBar's progress is an offset from the minimum: 22 - 12 = 10 selects ₹22 within
        // the SEDAN range of ₹12 to ₹25.
        views<SeekBar>(r.window.decorView).single().progress = 22 - 12
        TestKit.click(r, "Apply this rate")
        shows(r, "Status: ACTIVE")
        shows(r, "₹22 / km")
        // Index 0 of drivers is D1001 in the served data, so this reads the rate that was just
        // applied.
        assertEquals(22, StubServer.get("/sim/state").getJSONArray("drivers").getJSONObject(0).getInt("customRatePerKm"))
        // The server now allows SEDAN at most ₹18: the same request is refused.
        serve { it.getJSONObject("config").getJSONObject("rateLimits").put("SEDAN", JSONArray(listOf(12, 18))) }
        // The SeekBar still sits at ₹22, above the new ₹18 limit, so the server refuses and the
        // screen shows the range from the refusal.
        TestKit.click(r, "Apply this rate")
        shows(r, "Allowed for SEDAN: ₹12 to ₹18 per km")
    }

    /**
     * A search sets home and turns Go-To on, and the toggle flips GoToActivity.on. A home screen
     * ranks and marks the offer ending near home, the GPS fix can become home, and removing home
     * turns Go-To off.
     */
    @Test fun goToIsSetBySearchOrHereTurnsOnAndOffAndPutsHomeOffersFirst() {
        TestKit.login(app, "D1001")
        val g = open(GoToActivity::class.java)
        TestKit.click(g, "Search an address")
        // The search dialog must hold exactly one EditText, filled before its Search button is
        // tapped.
        views<EditText>(ShadowDialog.getLatestDialog().window!!.decorView).single().setText("vaishali")
        tapInDialog("Search")
        shows(g, "Vaishali Nagar, Jaipur")
        shows(g, "Go-To is ON")
        TestKit.click(g, "Turn Go-To OFF")
        assertFalse(GoToActivity.on(g))
        TestKit.click(g, "Turn Go-To ON")
        assertTrue(GoToActivity.on(g))

        // Home with two offers: the one ending near home comes first and is marked.
        val hc = Robolectric.buildActivity(NativeHomeActivity::class.java).setup()
        val home = hc.get()
        // Each offer targets D1001, is dated now and carries a drop point, and that drop point
        // decides how near home the ride ends.
        fun offer(id: String, fare: Int, lat: Double, lng: Double) = JSONObject().put("rideId", id).put("targetDriverId", "D1001")
            .put("totalFare", "$fare").put("createdAt", System.currentTimeMillis()).put("drop", JSONObject().put("lat", lat).put("lng", lng))
        // The airport offer is delivered first, so the home offer coming out ahead shows a
        // reordering, not delivery order.
        OfferCenter.deliver(home, offer("r_airport", 310, 26.8242, 75.8122))
        OfferCenter.deliver(home, offer("r_home", 180, 26.9130, 75.7450))
        assertTrue(TestKit.waitUntil { "₹180" in TestKit.texts(home) })
        val t = TestKit.texts(home)
        // The marker must come before ₹180 and ₹180 before ₹310. indexOf gives -1 for a missing
        // text, which the range check rejects.
        assertTrue(t.toString(), t.indexOf("🏠 Towards home") in 0 until t.indexOf("₹180") && t.indexOf("₹180") < t.indexOf("₹310"))
        assertEquals(1, t.count { it == "🏠 Towards home" })
        hc.pause()

        // The current location as home, then removed.
        val lm = g.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A GPS fix at 26.85, 75.80, the point that using the current location as home should
        // store.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 26.85; longitude = 75.80; time = System.currentTimeMillis() })
        TestKit.click(g, "Use my current location as home")
        shows(g, "Current location")
        // A distance under 0.01 km, about 10 m, from the stored home to the fix shows the fix was
        // saved as home.
        assertTrue(GoToActivity.km(g, 26.85, 75.80) < 0.01)
        TestKit.click(g, "Remove home")
        shows(g, "Not set yet")
        // Removing home also switches Go-To off.
        assertFalse(GoToActivity.on(g))
    }

    /**
     * The referral code shows, and sharing starts a chooser whose wrapped intent carries the code.
     * The single QR image switches its encoded link between driver and rider.
     */
    @Test fun referShowsTheCodeSharesItAndDrawsBothQrCodes() {
        TestKit.login(app, "D1001")
        val r = open(ReferActivity::class.java)
        shows(r, "RAVI1001")
        TestKit.click(r, "Share my referral code")
        // The started activity is a chooser, and the share intent itself sits in its EXTRA_INTENT
        // extra.
        val share = shadowOf(r).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("referral code RAVI1001"))
        val qr = views<ImageView>(r.window.decorView).single()
        // Reads every pixel of the drawable's current bitmap into an ARGB array and decodes it
        // with ZXing's QR reader, which throws when no code is found. qr.drawable is read again on
        // each call, so the image redrawn for riders is seen.
        fun link(): String {
            val b = (qr.drawable as BitmapDrawable).bitmap
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
        }
        assertEquals("https://driver.rides.example/driver.html?ref=RAVI1001&type=driver", link())
        TestKit.click(r, "For riders")
        assertEquals("https://driver.rides.example/index.html?ref=RAVI1001&type=rider", link())
    }
}
