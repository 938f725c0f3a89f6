/*
 * Exercises DocsActivity in its kyc and update modes. The full test answers the camera by writing
 * a JPEG through the EXTRA_OUTPUT uri and answers the gallery by registering content streams. It
 * then submits and checks that each document was stored as a JPEG data-URL and that the flow moves
 * on to login. The other two tests submit with nothing chosen and expect the refusal text.
 */
package com.bradatec.driver

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bradatec.driver.TestKit.texts
import com.bradatec.driver.login.LoginActivity
import com.bradatec.driver.screens.DocsActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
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
import org.robolectric.shadows.ShadowDialog

/** Job 5: document photos from the camera and the gallery, uploaded; submits without the needed photos are refused. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocsTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(mode: String, driverId: String = "") = Robolectric.buildActivity(DocsActivity::class.java,
        Intent(app, DocsActivity::class.java).putExtra("mode", mode).putExtra("driverId", driverId)).setup().get()

    /**
     * A small, valid 80×60 blue JPEG serves as every photo.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Taps the [n]th view (from 0) whose whole text is [text] under [root]. */
    private fun tap(root: View, text: String, n: Int = 0) {
        // Matches are collected depth-first in view order, and n counts along that order.
        fun all(v: View): List<View> = if (v is TextView && v.text.toString() == text) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        // Idles after the click so the work it posts runs before the test goes on.
        all(root)[n].performClick(); TestKit.idle()
    }

    @Test fun kycPhotosReachTheServer() {
        StubServer.reset()
        // As after a login that needs kyc: only the token is stored, the driver id comes as an extra.
        val token = StubServer.post("/sim/login", JSONObject().put("driverId", "D1003")).getString("token")
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("67_app_token", token).commit()
        // With the permission already granted, "Camera" opens the capture at once instead of a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = open("kyc", "D1003")
        val sa = shadowOf(a)

        // The selfie: the camera app writes its JPEG through the FileProvider uri and answers OK.
        TestKit.click(a, "Camera")
        val cam = sa.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
        val out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        a.contentResolver.openOutputStream(out)!!.use { it.write(jpeg()) }
        // Answers OK as the camera app would, after the JPEG has been written.
        sa.receiveResult(cam.intent, Activity.RESULT_OK, null)
        // Each photo adds one "Photo ready" label, so the selfie brings the count to 1.
        assertTrue(TestKit.waitUntil { texts(a).count { it == "Photo ready" } == 1 })

        // Licence and ID: the picker answers with a content uri.
        for (i in 0 until 4) {
            tap(a.window.decorView, "Choose a photo", i)
            tap(ShadowDialog.getLatestDialog().window!!.decorView, "Gallery")
            val pick = sa.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // Each pick gets its own uri, so every slot reads its own stream.
            val uri = Uri.parse("content://media/external/images/media/${i + 1}")
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(jpeg()))
            sa.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            assertTrue(TestKit.waitUntil { texts(a).count { it == "Photo ready" } == i + 2 })
        }

        TestKit.click(a, "Submit documents")
        var d = JSONObject()
        // Up to 15 s, because five images are uploaded before the status changes.
        assertTrue(TestKit.waitUntil(15000) {
            d = StubServer.get("/sim/state").getJSONArray("drivers").let { ds -> (0 until ds.length()).map { ds.getJSONObject(it) } }.first { it.getString("driverId") == "D1003" }
            d.getString("status") == "PENDING_APPROVAL"
        })
        val docs = d.getJSONObject("documents")
        // Every one of the five slots must hold a JPEG data-URL.
        for (k in listOf("selfiePhoto", "licenseFront", "licenseBack", "idFront", "idBack")) assertTrue(k, docs.getString(k).startsWith("data:image/jpeg;base64,"))
        // The server stores before it answers: wait for the answer's sheet.
        val done = "Documents submitted. After the admin approves them you can log in."
        assertTrue(TestKit.waitUntil { ShadowDialog.getLatestDialog()?.let { done in texts(it.window!!.decorView) } == true })
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        tap(sheet, "OK")
        // OK on the sheet opens LoginActivity and finishes the documents screen.
        assertEquals(LoginActivity::class.java.name, sa.nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun kycRefusesWithoutTheRequiredPhotos() {
        val a = open("kyc", "D1003")
        TestKit.click(a, "Submit documents")
        // On failure the message lists every text on the screen.
        assertTrue(texts(a).toString(), "Add the selfie, licence (front and back) and ID (front and back)." in texts(a))
    }

    @Test fun updateRefusesWithoutANewPhoto() {
        // In update mode the driver id comes from the stored session rather than an extra.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().putString("67_driver_session", "{\"driverId\":\"D1001\"}").commit()
        val a = open("update")
        TestKit.click(a, "Save & send to admin")
        assertTrue(texts(a).toString(), "Choose at least one new photo." in texts(a))
    }
}
