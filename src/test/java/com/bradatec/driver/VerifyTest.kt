/*
 * Tests the verification screen: a selfie matched through a WebView page, and a number-plate photo
 * sent for admin approval. open seeds StubServer with driver D1001, a generated signup selfie and
 * the given check statuses, logs in and starts VerifyActivity. shoot acts as the camera app by
 * writing a JPEG into the file named in the capture intent and returning RESULT_OK. bridge calls
 * the WebView's "Native" interface by reflection, and js reads the last script the screen
 * evaluated. Results are checked both on screen and in the server state that driver() reads back.
 */
package com.bradatec.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import com.bradatec.driver.TestKit.click
import com.bradatec.driver.TestKit.texts
import com.bradatec.driver.TestKit.waitUntil
import com.bradatec.driver.verify.VerifyActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Verification: the live selfie matched by FaceEngine's page (its bridge called as the page would), and the plate. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class VerifyTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun matchingSelfieIsRecorded() {
        val a = open("NONE")
        shoot(a, "Take selfie", 0xFFE0B090.toInt())
        // "ready" is reported before Verify is pressed, as a loaded page would report it.
        bridge(a, "ready")
        click(a, "Verify selfie")
        // The expected text has a backslash before the slash of image/jpeg, so the screen passes
        // the selfie's data URL inside an escaped, JSON-style string argument to matchFaces.
        assertTrue(js(a), waitUntil { js(a).startsWith("matchFaces(\"data:image\\/jpeg;base64,") })
        // A done payload with distance 0.31 must end as APPROVED with that exact distance stored.
        // The 0.72 below must end as REJECTED.
        bridge(a, "done", "{\"distance\":0.31}")
        assertTrue(texts(a).toString(), waitUntil { "Selfie verified." in texts(a) })
        val sv = driver().getJSONObject("selfieVerification")
        assertEquals("APPROVED", sv.getString("status"))
        assertEquals(0.31, sv.getDouble("distance"), 1e-9)
    }

    @Test fun faceErrorIsNamedAndOtherFaceRefused() {
        val a = open("NONE")
        shoot(a, "Take selfie", 0xFF303030.toInt())
        bridge(a, "ready")
        click(a, "Verify selfie")
        assertTrue(waitUntil { js(a).isNotEmpty() })
        // An err code in the payload is shown as a readable message, not treated as a match
        // result.
        bridge(a, "done", "{\"err\":\"LIVE_NO_FACE\"}")
        assertTrue(waitUntil { "Your face is not clear. Take the selfie again in good light." in texts(a) })

        // The last script is kept so the wait below can tell that the second press produced a new
        // matchFaces call for the new photo.
        val first = js(a)
        shoot(a, "Take selfie", 0xFFC08060.toInt())
        click(a, "Verify selfie")
        assertTrue(waitUntil { js(a) != first })
        bridge(a, "done", "{\"distance\":0.72}")
        assertTrue(waitUntil { "Selfie did not match. Try again." in texts(a) })
        assertEquals("REJECTED", driver().getJSONObject("selfieVerification").getString("status"))
    }

    @Test fun plateWaitsForAdminThenScreenCloses() {
        val a = open("APPROVED")
        click(a, "Send plate for approval")
        assertTrue("Enter the plate number." in texts(a))
        // Typed in lower case. The assertion below expects the server to hold "RJ14TA1234".
        edit(a.window.decorView).setText("rj14ta1234")
        click(a, "Send plate for approval")
        assertTrue("Take a photo of the plate first." in texts(a))
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        click(a, "Take plate photo")
        val ask = shadowOf(a).lastRequestedPermission
        // Robolectric records the permission request but never answers it. The denial is fed back
        // with the recorded request code and permissions.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue("Camera permission is needed for this check." in texts(a))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shoot(a, "Take plate photo", 0xFFF5F5F5.toInt())
        click(a, "Send plate for approval")
        assertTrue(waitUntil { "Waiting for admin" in texts(a) })
        val pv = driver().getJSONObject("plateVerification")
        assertEquals("PENDING" to "RJ14TA1234", pv.getString("status") to pv.getString("plateNumber"))

        // Approval comes from the server's /sim/verify/plate endpoint, as an admin's action would.
        StubServer.post("/sim/verify/plate", JSONObject().put("driverId", "D1001").put("approve", true))
        // Each poll moves the main looper's clock on 5 s, so work the screen scheduled ahead can
        // run until it finishes the activity.
        assertTrue(waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); a.isFinishing })
    }

    /** D1001 with the plate check to do, the selfie check as given, and a signup selfie made here. */
    private fun open(selfie: String): Activity {
        val s = StubServer.get("/sim/state").apply { remove("httpStatus") }
        val arr = s.getJSONArray("drivers")
        // first throws NoSuchElementException if D1001 is missing from the seeded data.
        val d = (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getString("driverId") == "D1001" }
        d.put("selfieVerification", JSONObject().put("status", selfie)).put("plateVerification", JSONObject().put("status", "NONE"))
        // NO_WRAP keeps the base64 on one line inside the data URL.
        d.getJSONObject("documents").put("selfiePhoto", "data:image/jpeg;base64," + Base64.encodeToString(face(0xFFD8A878.toInt()), Base64.NO_WRAP))
        StubServer.post("/sim/reset", JSONObject().put("data", s))
        TestKit.login(app)
        // FileProvider keeps the cache folder of an earlier test's app in a static map.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(VerifyActivity::class.java).setup().get()
        // Seeing the plate heading is taken as the sign the screen has loaded. The texts list is
        // the failure message.
        assertTrue(texts(a).toString(), waitUntil { "2. Number plate" in texts(a) })
        return a
    }

    private fun driver(): JSONObject {
        // Reads the server state fresh on each call, so assertions see what the screen has posted.
        val arr = StubServer.get("/sim/state").getJSONArray("drivers")
        return (0 until arr.length()).map { arr.getJSONObject(it) }.first { it.getString("driverId") == "D1001" }
    }

    /** The camera app: writes a photo into the file the screen named, then returns OK. */
    private fun shoot(a: Activity, button: String, skin: Int) {
        // Snapshots the visible image drawables. The wait at the end passes once this list
        // changes, meaning the new photo is displayed.
        val before = shown(a.window.decorView)
        click(a, button)
        val i = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.intent.action)
        val uri = i.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The photo is written into the cache folder under the URI's last path segment, which
        // requires the screen's URI to name a file directly in that folder.
        File(app.cacheDir, uri.lastPathSegment!!).writeBytes(face(skin))
        // Hands RESULT_OK back to the activity as if the camera app had returned.
        shadowOf(a).receiveResult(i.intent, Activity.RESULT_OK, Intent())
        assertTrue(texts(a).toString(), waitUntil { shown(a.window.decorView) != before })
    }

    /** A face drawn on a plain background, as JPEG bytes (drawn with the JVM's imaging: no Android pixels here). */
    private fun face(skin: Int): ByteArray {
        // 240 by 320 RGB. An RGB image has no alpha, which the JPEG writer cannot store.
        val b = java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val g = b.createGraphics()
        g.color = java.awt.Color(0x6080A0); g.fillRect(0, 0, 240, 320)
        // The mask drops the alpha byte: 0xFFE0B090 and 0xFFFFFF gives 0xE0B090.
        g.color = java.awt.Color(skin and 0xFFFFFF); g.fillOval(50, 50, 140, 200)
        g.color = java.awt.Color(0x202020); g.fillOval(85, 120, 20, 20); g.fillOval(135, 120, 20, 20); g.fillRect(95, 200, 50, 8)
        g.dispose()
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(b, "jpg", it) }.toByteArray()
    }

    /**
     * Only each ImageView's own visibility is checked, not that of its parents.
     */
    private fun shown(v: View): List<Any> = when (v) {
        is android.widget.ImageView -> listOfNotNull(v.drawable?.takeIf { v.visibility == View.VISIBLE })
        is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first search: a child subtree with no EditText throws, and runCatching turns that into
     * null so the search moves on. firstNotNullOf throws NoSuchElementException when no child
     * holds one.
     */
    private fun edit(v: View): EditText = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOf { runCatching { edit(v.getChildAt(it)) }.getOrNull() }
        else -> throw NoSuchElementException()
    }

    /**
     * Same walk as edit but gives null when no WebView is found. Callers apply !! to the result.
     */
    private fun web(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { web(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Gives an empty string before any script has run, so the startsWith and isNotEmpty polls
     * never meet null.
     */
    private fun js(a: Activity) = shadowOf(web(a.window.decorView)!!).lastEvaluatedJavascript ?: ""

    /** Calls the page's bridge object "Native" as the page's script does. */
    private fun bridge(a: Activity, name: String, vararg args: String) {
        val native = shadowOf(web(a.window.decorView)!!).getJavascriptInterface("Native")
        // The first public method with that name is taken, whatever its parameters. Arguments are
        // passed as strings. isAccessible is set because the interface object's class need not be
        // public, and reflection refuses such calls otherwise.
        native.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(native, *args)
        TestKit.idle()
    }
}
