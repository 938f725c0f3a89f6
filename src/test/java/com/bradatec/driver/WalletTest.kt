/*
 * Tests the wallet screens: buying a plan online through CheckoutActivity, coupons that are
 * refused or make a plan free, the UPI path that sends a UTR for approval, and a bill's invoice
 * saved as a PDF. Each test resets StubServer and logs in, opens WalletActivity on a "part" extra,
 * finds and clicks views by their text, and checks both the screen and the payments the server
 * recorded. Started activities are taken from Robolectric's record, built by hand with the same
 * intent, and their results are passed back with receiveResult. PdfStandIn is installed as the
 * shadow of PdfDocument, so the invoice's download yields real PDF bytes from the text drawn on
 * the page.
 */
package com.bradatec.driver

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.bradatec.driver.screens.CheckoutActivity
import com.bradatec.driver.screens.InvoiceActivity
import com.bradatec.driver.screens.ManualPayActivity
import com.bradatec.driver.screens.WalletActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import org.json.JSONArray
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyCanvas

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [WalletTest.PdfStandIn::class])
class WalletTest {
    @Before fun setUp() {
        StubServer.reset()
        TestKit.login(RuntimeEnvironment.getApplication())
    }

    @Test fun buyingAPlanOnlineEndsCheckedAndUnpaid() {
        val w = open("plans")
        click(w, "Buy this plan")
        val i = started(w)
        assertEquals(CheckoutActivity::class.java.name, i.component!!.className)
        val co = Robolectric.buildActivity(CheckoutActivity::class.java, i).setup().get()
        // No JavaScript runs here: call the bridge as the provider's page does when it reports done.
        val bridge = shadowOf(views<WebView>(co.window.decorView).first()).getJavascriptInterface("App67")
        bridge.javaClass.getMethod("done").apply { isAccessible = true }.invoke(bridge)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(co).resultCode)
        // Hands the checkout's result to the wallet, as the system would once the checkout
        // finishes.
        shadowOf(w).receiveResult(i, shadowOf(co).resultCode, shadowOf(co).resultIntent)
        find(w, "We have not received the payment yet")
        val pay = last(StubServer.get("/sim/state").getJSONArray("payments"))
        // The page reporting done does not settle the payment: the newest payment is still PENDING
        // for plan P1 at 49.
        assertEquals("P1 49 PENDING", "${pay.getString("planId")} ${pay.getInt("amount")} ${pay.getString("status")}")
    }

    @Test fun aRefusedCouponStopsTheBuy() {
        val w = open("plans")
        find(w, "Buy this plan")
        // The coupon box is taken to be the first EditText on the wallet screen.
        views<EditText>(w.window.decorView).first().setText("NOPE50")
        click(w, "Buy this plan")
        find(w, "This coupon cannot be used.")
        // A null here means no checkout or other activity was started after the refusal.
        assertNull(shadowOf(w).nextStartedActivity)
    }

    @Test fun aCouponThatMakesThePlanFreeActivatesThePass() {
        // Reads the seed data from the folder named by the stub.dir property, adds a 100 % off
        // coupon for P1, resets the server with it and logs in again.
        val data = JSONObject(File(System.getProperty("stub.dir"), "data.json").readText())
        data.getJSONArray("coupons").put(JSONObject().put("code", "FREEDAY").put("percentOff", 100).put("planIds", JSONArray().put("P1")))
        StubServer.post("/sim/reset", JSONObject().put("data", data))
        TestKit.login(RuntimeEnvironment.getApplication())
        val w = open("plans")
        find(w, "Buy this plan")
        // Entered in lower case while the coupon is stored as "FREEDAY", so the match must ignore
        // case.
        views<EditText>(w.window.decorView).first().setText("freeday")
        click(w, "Buy this plan")
        find(w, "Free pass activated.")
        // The day count is the second child of the row holding the "Plan days left" label.
        val days = (find(w, "Plan days left").parent as ViewGroup).getChildAt(1) as TextView
        // The waitUntil result is not asserted. The assertEquals below reports the actual text if
        // it never became "1".
        TestKit.waitUntil { days.text == "1" }
        assertEquals("1", days.text)
    }

    /** A usable coupon lowers the price; one that can't be used leaves the full price, and the UTR still goes. */
    @Test fun upiPathSendsTheUtrForApproval() {
        // Worked numbers: the plan costs 300. WELCOME20 brings it to 240, which is 60 or 20 %
        // less, and MADEUP7 leaves the full 300.
        for ((code, price, utr) in listOf(Triple("WELCOME20", 240, "123456789012"), Triple("MADEUP7", 300, "210987654321"))) {
            val w = open("plans")
            find(w, "Buy this plan")
            views<EditText>(w.window.decorView).first().setText(code)
            // Index 1 takes the second TextView with this text, so the screen must show at least
            // two.
            views<TextView>(w.window.decorView).filter { it.text == "Pay with UPI app and UTR" }[1].performClick()
            val i = shadowOf(w).nextStartedActivity
            // The coupon is passed on as typed, even when the server will not honour it.
            assertEquals("ManualPayActivity PASS P7 $code", "${i.component!!.shortClassName.substringAfterLast('.')} " +
                "${i.getStringExtra("type")} ${i.getStringExtra("planId")} ${i.getStringExtra("coupon")}")
            val m = Robolectric.buildActivity(ManualPayActivity::class.java, i).setup().get()
            find(m, "Payable: ₹$price")
            views<EditText>(m.window.decorView).first().setText(utr)
            // The dialog shown before sending is remembered, so the wait only accepts a newer
            // dialog.
            val before = ShadowDialog.getLatestDialog()
            click(m, "I have paid, send for approval")
            TestKit.waitUntil { ShadowDialog.getLatestDialog()?.takeIf { it !== before }?.let { TestKit.find(it.window!!.decorView, "Sent. The admin will check it.") } != null }
            val pays = StubServer.get("/sim/state").getJSONArray("payments").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            // single fails on zero or several matches, which is why each round uses its own UTR.
            val pay = pays.single { it.getString("utr") == utr }
            // couponCode is expected only when the price fell below 300. Otherwise it must be an
            // empty string.
            assertEquals("PASS P7 $price PENDING ${if (price < 300) code else ""}", "${pay.getString("type")} ${pay.getString("planId")} " +
                "${pay.getInt("amount")} ${pay.getString("status")} ${pay.getString("couponCode")}")
        }
    }

    @Test fun aBillOpensItsInvoiceAndThePdfIsSaved() {
        val w = open("wallet")
        click(w, "Pay tax wallet by UPI app and UTR instead")
        views<TextView>(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text == "₹200" }.performClick()
        val tax = shadowOf(w).nextStartedActivity
        assertEquals("TAX 200", "${tax.getStringExtra("type")} ${tax.getIntExtra("amount", 0)}")
        (find(w, "Open invoice / download PDF").parent as View).performClick()
        val i = shadowOf(w).nextStartedActivity
        assertEquals("INV-2024-0107", i.getStringExtra("invoiceNo"))
        val inv = Robolectric.buildActivity(InvoiceActivity::class.java, i).setup().get()
        find(inv, "Total paid (incl. GST): ₹300")
        val out = ByteArrayOutputStream()
        // With the insert counter at 0, the screen's Downloads insert gets a URI ending in /1.
        // That URI's output stream is routed into out below.
        shadowOf(inv.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(inv.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), out)
        click(inv, "Download PDF")
        find(inv, "Saved in Downloads: 67Cabs_Invoice_INV_2024_0107.pdf")
        // ISO-8859-1 turns each byte into exactly one character, so the PDF reads back unchanged.
        val pdf = out.toString("ISO-8859-1")
        // The text runs appear inside parentheses because writeTo emits them as PDF string
        // literals.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Invoice: INV-2024-0107)") && pdf.contains("(Rs 300.00)"))
    }

    /** The Android host here has no PDF engine: this one writes the text drawn on the page as a one-page PDF. */
    @Implements(PdfDocument::class)
    class PdfStandIn {
        /**
         * A 595 by 842 canvas is an A4 page in points. The same canvas is shared by every page, so
         * all drawn text collects in one history.
         */
        private val canvas = Canvas(Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888))

        /**
         * Wraps this canvas in a Page through PdfDocument.Page's non-public constructor, so the
         * screen's drawing lands in the recorded canvas.
         */
        @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
            PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
                .apply { isAccessible = true }.newInstance(canvas, info)
        @Implementation fun finishPage(page: PdfDocument.Page) {}
        @Implementation fun close() {}
        @Implementation fun writeTo(out: OutputStream) {
            val c = Shadow.extract<ShadowLegacyCanvas>(canvas)
            val text = (0 until c.textHistoryCount).joinToString("\n") { n -> c.getDrawnTextEvent(n).let {
                "BT /F1 ${it.paint.textSize} Tf ${it.x} ${842 - it.y} Td (" + it.text.replace(Regex("[\\\\()]"), "\\\\$0").replace(Regex("[^\\x20-\\xff]"), "?") + ") Tj ET" } }
            // The five objects are numbered 1 to 5 in list order, matching the "n 0 R" references:
            // catalog, page list, page, Helvetica font and content stream.
            val objs = listOf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length ${text.length}>>stream\n$text\nendstream")
            val sb = StringBuilder("%PDF-1.4\n")
            // Each object's offset is taken before that object is appended, so it points at its "n
            // 0 obj" line.
            val at = objs.mapIndexed { n, o -> sb.length.also { sb.append("${n + 1} 0 obj\n$o\nendobj\n") } }
            val xref = sb.length
            // The table has objs.size + 1 entries, with entry 0 as the free-list head. Each line
            // is exactly 20 bytes, as cross-reference tables require.
            sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
            at.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
            // startxref gives the byte offset of the "xref" keyword recorded above.
            sb.append("trailer\n<</Size ${objs.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n")
            out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun open(part: String): WalletActivity =
        Robolectric.buildActivity(WalletActivity::class.java, Intent(RuntimeEnvironment.getApplication(), WalletActivity::class.java).putExtra("part", part)).setup().get()

    private fun idle() = TestKit.idle()

    /**
     * Lists the view followed by all its descendants, depth first, in child order.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private inline fun <reified T : View> views(v: View): List<T> = all(v).filterIsInstance<T>()

    /** The first text view showing [text], waited for up to 10 s. */
    private fun find(a: Activity, text: String): View {
        // The waitUntil result is ignored. The second lookup throws an AssertionError listing the
        // texts on screen instead.
        TestKit.waitUntil { TestKit.find(a.window.decorView, text) != null }
        return TestKit.find(a.window.decorView, text) ?: throw AssertionError("\"$text\" not shown: ${TestKit.texts(a)}")
    }

    private fun click(a: Activity, text: String) { find(a, text).performClick(); idle() }

    private fun started(a: Activity): Intent {
        var i: Intent? = null
        // Each nextStartedActivity call takes one entry off the record, so the first non-null one
        // is kept in i.
        TestKit.waitUntil { shadowOf(a).nextStartedActivity?.also { i = it } != null }
        return i ?: throw AssertionError("nothing started")
    }

    /**
     * For an empty array the index is -1, and getJSONObject throws JSONException.
     */
    private fun last(a: JSONArray) = a.getJSONObject(a.length() - 1)
}
