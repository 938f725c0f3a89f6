package com.bradatec.driver.screens

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bradatec.driver.login.LoginActivity
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Ui
import com.bradatec.driver.verify.Photos
import java.io.File
import org.json.JSONObject

/**
 * The driver's document photos. mode "kyc" (after signup or a login that needs them) and "extra"
 * (the one document the admin asked for, named by extraName) run before a session exists and get
 * the driverId as an extra; "update" replaces photos of the logged-in driver.
 */
class DocsActivity : BaseScreen() {
    private val mode by lazy { intent.getStringExtra("mode") ?: "update" }
    override val title: String get() = when (mode) { "kyc" -> "Your documents"; "extra" -> "Extra document"; else -> "Documents" }
    override val needsLogin: Boolean get() = mode == "update"

    /** One photo: key is the server's name for it, photo the JPEG data-URL once taken. */
    private class Slot(val key: String, val label: String, val required: Boolean) {
        var photo: String? = null
        lateinit var state: TextView
        lateinit var thumb: ImageView
    }

    private val slots by lazy {
        if (mode == "extra") listOf(Slot("additionalDoc", intent.getStringExtra("extraName").orEmpty().ifEmpty { "Extra document" }, true))
        else listOf("selfiePhoto" to "1. Live selfie (camera only)", "licenseFront" to "2. Driving licence (front)",
            "licenseBack" to "3. Driving licence (back)", "idFront" to "4. Govt ID (front)", "idBack" to "5. Govt ID (back)",
            "additionalDoc" to "6. Additional document (optional)").map { (k, l) -> Slot(k, l, mode == "kyc" && k != "additionalDoc") }
    }
    // The slot waiting for the camera or the picker, and the file the camera writes into.
    private var pending: Slot? = null
    private var camFile: File? = null
    private var busy = false

    override fun onReady() {
        if (mode == "update") body.addView(Ui.text(this, "Replace a photo only if it changed. New photos go to the admin for verification again.", 14, Ui.GREY), Ui.lp(this, 4))
        for (s in slots) {
            if (s.key == "idFront") {
                body.addView(Ui.text(this, "Accepted: Voter ID card or Driving licence", 14, Ui.INK, true), Ui.lp(this, 16))
                body.addView(Ui.text(this, "Aadhaar is not accepted", 14, Ui.RED, true), Ui.lp(this, 2))
            }
            val card = Ui.card(this)
            card.addView(Ui.text(this, s.label, 16, Ui.INK, true))
            s.state = Ui.text(this, if (s.required) "Required" else "Optional", 13, if (s.required) Ui.RED else Ui.GREY)
            card.addView(s.state)
            s.thumb = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
            card.addView(s.thumb, Ui.lp(this, 8, Ui.dp(this, 140)))
            // The selfie must be live, so it takes the camera only.
            card.addView(Ui.button(this, if (s.key == "selfiePhoto") "Camera" else "Choose a photo", Ui.BRAND, Ui.BRAND) {
                if (s.key == "selfiePhoto") camera(s)
                else Dialogs.choose(this, "Choose a photo", listOf("Camera", "Gallery")) { if (it == 0) camera(s) else gallery(s) }
            }, Ui.lp(this, 10, Ui.dp(this, 48)))
            body.addView(card, Ui.lp(this, 12))
        }
        val label = if (mode == "update") "Save & send to admin" else "Submit documents"
        lateinit var send: TextView
        send = Ui.button(this, label) { submit(send, label) }
        body.addView(send, Ui.lp(this, 22, Ui.dp(this, 56)))

        // Photos the server already has are marked; any failure just leaves the marks off.
        if (mode == "update") bg({ try { http("GET", "/api/driver/profile?driverId=" + enc(driverId)).second } catch (e: Exception) { "" } }) { r ->
            val docs = (try { JSONObject(r).optJSONObject("driver")?.optJSONObject("documents") } catch (e: Exception) { null }) ?: return@bg
            slots.filter { it.photo == null && docs.optString(it.key).let { v -> v.isNotEmpty() && v != "null" } }.forEach { it.state.text = I18n.tr("Uploaded"); it.state.setTextColor(Ui.GREEN) }
        }
    }

    private fun camera(s: Slot) {
        pending = s
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAM_PERM); return
        }
        try {
            val f = Photos.tempFile(this)
            camFile = f
            startActivityForResult(Photos.captureIntent(this, f), CAM)
        } catch (e: Exception) { toast("Could not open the camera.") }
    }

    private fun gallery(s: Slot) {
        pending = s
        try { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PICK) }
        catch (e: ActivityNotFoundException) { toast("No gallery app found.") }
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(code, permissions, grantResults)
        if (code != CAM_PERM) return
        val s = pending ?: return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) camera(s) else toast("Camera permission is needed.")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        val s = pending ?: return
        if ((code != CAM && code != PICK) || result != RESULT_OK) return
        val f = camFile
        val uri = data?.data
        // Reading and compressing run off the UI thread; a photo that can't be read gives null.
        bg({ (if (code == CAM) f else uri?.let { Photos.copyFrom(this, it) })?.let { Photos.toDataUrl(it) } }) { url ->
            if (url == null) { toast("Could not read the photo. Try again."); return@bg }
            s.photo = url
            s.state.text = I18n.tr("Photo ready"); s.state.setTextColor(Ui.GREEN)
            Photos.bitmapOf(url)?.let { s.thumb.setImageBitmap(it); s.thumb.visibility = View.VISIBLE }
        }
    }

    private fun submit(send: TextView, label: String) {
        if (busy) return
        // kyc and extra name the driver in the intent; update uses the stored session.
        val id = intent.getStringExtra("driverId").orEmpty().ifEmpty { driverId }
        if (id.isEmpty()) { toast("Driver not found. Log in again."); return }
        if (mode == "kyc" && slots.any { it.required && it.photo == null }) { toast("Add the selfie, licence (front and back) and ID (front and back)."); return }
        val picked = slots.filter { it.photo != null }
        if (picked.isEmpty()) { toast("Choose at least one new photo."); return }

        busy = true; send.text = I18n.tr("Uploading...")
        val docs = JSONObject()
        picked.forEach { docs.put(it.key, it.photo) }
        val json = JSONObject().put("driverId", id).put("documents", docs).toString()
        bg({ try { http("POST", "/api/driver/upload-documents", json) } catch (e: Exception) { Pair(0, "") } }) { r ->
            val ok = r.first in 200..299 && try { JSONObject(r.second).optBoolean("success") } catch (e: Exception) { false }
            if (!ok) { busy = false; send.text = I18n.tr(label); toast("Upload failed. Try again."); return@bg }
            // kyc and extra go back to login: the driver logs in once the admin approves.
            Dialogs.info(this, if (mode == "update") "Documents sent. The admin will verify them."
                else "Documents submitted. After the admin approves them you can log in.", title, Runnable {
                if (mode != "update") startActivity(Intent(this, LoginActivity::class.java))
                finish()
            })
        }
    }

    private companion object { const val CAM_PERM = 7301; const val CAM = 7302; const val PICK = 7303 }
}
