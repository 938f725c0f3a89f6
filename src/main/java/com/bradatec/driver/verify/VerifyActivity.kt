/*
 * Runs both checks on one screen. load fetches the verification status (and the profile, unless
 * quiet) through bg, then either closes the screen, schedules another poll, or rebuilds body with
 * build. The camera results come back in onActivityResult as JPEG data-URLs kept in selfie or
 * plate. verifySelfie compares the live selfie with the signup one through the hidden FaceEngine
 * page and posts the distance, while sendPlate posts the plate. A successful post calls
 * load(false), so the rebuilt cards show the new state; checking and sending ignore repeated taps
 * in the meantime.
 */
package com.bradatec.driver.verify

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bradatec.driver.ui.BaseScreen
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Selfie
import com.bradatec.driver.ui.Ui
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

/**
 * What the driver must pass before going online: a live selfie matched on the phone with the
 * signup selfie (FaceEngine), and the number plate, approved by an admin. The screen closes by
 * itself once the server says the driver can go online.
 */
class VerifyActivity : BaseScreen() {
    override val title = "Verification"
    private lateinit var engine: FaceEngine
    // The JPEG data-URLs of the photos taken here, and the photo the camera is taking.
    private var selfie: String? = null
    private var plate: String? = null
    /**
     * The request code of the photo asked for, kept so that a camera opened after the permission
     * prompt takes the same kind of photo.
     */
    private var pendingCode = 0
    /**
     * The file the camera app was told to write; onActivityResult reads it, and each new capture
     * replaces it.
     */
    private var camFile: File? = null
    /**
     * Set while a selfie check or a plate send runs, so further taps do nothing; build clears both
     * because it makes new buttons.
     */
    private var checking = false
    private var sending = false
    /**
     * These exist only after build has made the card that holds them; say and onActivityResult
     * touch them on that basis.
     */
    private lateinit var selfieThumb: ImageView
    private lateinit var selfieState: TextView
    private lateinit var plateThumb: ImageView
    /** While the plate waits for the admin, the state is asked again every few seconds. */
    private val poll = Runnable { load(true) }

    override fun onReady() {
        engine = FaceEngine(this)
        // The page must be in the window, or its bridge calls (posted to the WebView) never run.
        addContentView(engine.view.apply { visibility = View.INVISIBLE }, ViewGroup.LayoutParams(1, 1))
        load(false)
    }

    override fun onDestroy() {
        ui.removeCallbacks(poll)
        if (::engine.isInitialized) engine.destroy()
        super.onDestroy()
    }

    /** A quiet reload (the poll) keeps the screen as it is while the plate waits for the admin. */
    private fun load(quiet: Boolean) {
        // Skips work once the screen is closing, for example when a posted poll runs late.
        if (isFinishing) return
        bg({
            try {
                // A status outside 2xx on either call, or any exception, becomes null. The result
                // block shows null as the load error, or, on a quiet load, as one more poll.
                val s = http("GET", "/api/driver/verification-status/" + enc(driverId))
                val p = if (quiet) null else http("GET", "/api/driver/profile?driverId=" + enc(driverId))
                if (s.first !in 200..299 || (p != null && p.first !in 200..299)) null
                else Pair(JSONObject(s.second), p?.let { JSONObject(it.second).optJSONObject("driver") ?: JSONObject() })
            } catch (e: Exception) { null }
        }) { r ->
            if (r != null && r.first.optBoolean("canGoOnline")) {
                // A system toast (application context) outlives this screen.
                Dialogs.toast(applicationContext, "Verified. You can go online now.")
                finish(); return@bg
            }
            if (quiet) {
                // Once the admin has decided, the screen is built again; until then it keeps asking.
                if (r != null && r.first.optJSONObject("plateVerification")?.optString("status") != "PENDING") load(false)
                else ui.postDelayed(poll, POLL_MS)
                return@bg
            }
            // The whole screen is rebuilt, so build always adds its cards to an empty body.
            body.removeAllViews()
            if (r == null) { body.addView(Ui.text(this, "Could not load. Check internet.", 15, Ui.RED, true), Ui.lp(this, 12)); return@bg }
            // r.second is null only on quiet loads, which returned above; the empty object is a
            // fallback so build gets a non-null profile.
            build(r.first, r.second ?: JSONObject())
        }
    }

    private fun build(s: JSONObject, d: JSONObject) {
        val c = this
        checking = false; sending = false
        val msg = s.optString("message", "")
        if (msg.isNotEmpty()) body.addView(Ui.text(c, msg, 14, Ui.GREY), Ui.lp(c, 4))

        // 1. Live selfie
        val master = d.optJSONObject("documents")?.optString("selfiePhoto", "") ?: ""
        val sc = Ui.card(c)
        sc.addView(Ui.text(c, "1. Live selfie", 16, Ui.INK, true))
        // Only APPROVED hides the selfie form; any other status, or none, shows it again.
        if (s.optJSONObject("selfieVerification")?.optString("status") == "APPROVED") {
            sc.addView(Ui.text(c, "Selfie verified.", 14, Ui.GREEN, true), Ui.lp(c, 6))
        } else {
            sc.addView(Ui.text(c, "Take a clear selfie in good light. It is matched with your signup photo.", 14, Ui.GREY), Ui.lp(c, 6))
            selfieThumb = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
            sc.addView(selfieThumb, Ui.lp(c, 8, Ui.dp(c, 160)))
            selfieState = Ui.text(c, "", 14, Ui.GREY, true).apply { visibility = View.GONE }
            sc.addView(selfieState, Ui.lp(c, 8))
            sc.addView(Ui.button(c, "Take selfie", Ui.BRAND, Ui.BRAND) { camera(SELFIE) }, Ui.lp(c, 10, Ui.dp(c, 48)))
            // lateinit lets the click handler refer to its own button, so verifySelfie can change
            // that button's label.
            lateinit var verify: TextView
            verify = Ui.button(c, "Verify selfie") { verifySelfie(master, verify) }
            sc.addView(verify, Ui.lp(c, 10, Ui.dp(c, 52)))
        }
        body.addView(sc, Ui.lp(c, 12))

        // 2. Number plate
        val pv = s.optJSONObject("plateVerification") ?: JSONObject()
        val pc = Ui.card(c)
        pc.addView(Ui.text(c, "2. Number plate", 16, Ui.INK, true))
        // Any status other than PENDING or APPROVED, including a missing one, shows the form for
        // sending the plate.
        when (pv.optString("status")) {
            "PENDING" -> {
                pc.addView(Ui.text(c, "Waiting for admin", 18, Ui.BRAND, true), Ui.lp(c, 6))
                pc.addView(Ui.text(c, "Your plate photo is with the admin. This screen closes by itself after approval. You can leave it and come back.", 14, Ui.GREY), Ui.lp(c, 4))
                // Removing any queued poll first leaves exactly one in the queue, however often
                // build runs.
                ui.removeCallbacks(poll); ui.postDelayed(poll, POLL_MS)
            }
            "APPROVED" -> pc.addView(Ui.text(c, "✅ " + pv.optString("plateNumber", d.optString("vehicleNo")), 15, Ui.GREEN, true), Ui.lp(c, 6))
            else -> {
                // A refusal names its reason above the form.
                pv.optString("note").takeIf { it.isNotEmpty() }?.let { pc.addView(Ui.text(c, it, 14, Ui.RED, true), Ui.lp(c, 6)) }
                pc.addView(Ui.text(c, "Type the plate number of your assigned vehicle and photograph the plate. An admin approves it.", 14, Ui.GREY), Ui.lp(c, 6))
                val number = EditText(c).apply {
                    hint = I18n.tr("Plate number"); setHintTextColor(Ui.GREY); setTextColor(Ui.INK); textSize = 18f
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    background = Ui.round(c, Ui.CARD, 14)
                    setPadding(Ui.dp(c, 16), Ui.dp(c, 14), Ui.dp(c, 16), Ui.dp(c, 14))
                }
                pc.addView(number, Ui.lp(c, 10))
                plateThumb = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.GONE }
                pc.addView(plateThumb, Ui.lp(c, 8, Ui.dp(c, 140)))
                pc.addView(Ui.button(c, "Take plate photo", Ui.BRAND, Ui.BRAND) { camera(PLATE) }, Ui.lp(c, 10, Ui.dp(c, 48)))
                lateinit var send: TextView
                // The number is trimmed and upper-cased before sendPlate checks it, so an entry of
                // only spaces counts as empty.
                send = Ui.button(c, "Send plate for approval") { sendPlate(number.text.toString().trim().uppercase(), send) }
                pc.addView(send, Ui.lp(c, 10, Ui.dp(c, 52)))
            }
        }
        body.addView(pc, Ui.lp(c, 12))
    }

    private fun verifySelfie(master: String, btn: TextView) {
        // One check at a time; a selfie must be taken before checking starts.
        if (checking) return
        val live = selfie ?: run { toast("Take a selfie first."); return }
        checking = true
        btn.text = I18n.tr("Checking your face...")
        say("Checking your selfie. The first time can take a minute.", Ui.GREY)
        // Every failure path ends through stop, which clears checking and restores the label so
        // the driver can try again.
        val stop = { text: String, color: Int -> checking = false; btn.text = I18n.tr("Verify selfie"); say(text, color) }
        // The signup selfie is fetched as the profile shows it, then handed to the page as a data-URL.
        bg({ Selfie.fetch(this, master)?.let { dataUrl(it) } }) { m ->
            if (m == null) { stop("Your signup selfie was not found. Contact support.", Ui.RED); return@bg }
            // The callback gives a distance, or null with an error code that picks the message
            // below.
            engine.match(live, m) { dist, err ->
                if (isFinishing) return@match
                if (dist == null) {
                    stop(when (err) {
                        "MASTER_NO_FACE" -> "No face found in your signup selfie. Ask the admin to change it."
                        "LIVE_NO_FACE" -> "Your face is not clear. Take the selfie again in good light."
                        else -> "The face check could not run. Check internet and try again."
                    }, Ui.RED)
                    return@match
                }
                // A distance of 0.42 or 0.5 counts as a match; 0.51 does not.
                val matched = dist <= MATCH_MAX
                // The distance, the verdict and the live photo are posted whether or not the faces
                // matched.
                val b = JSONObject().put("driverId", driverId).put("distance", dist).put("matched", matched).put("photo", live)
                // A network failure becomes status 0, which the check below treats as a failed
                // send.
                bg({ try { http("POST", "/api/driver/verify/face-check", b.toString()) } catch (e: Exception) { Pair(0, "") } }) { r ->
                    val ok = r.first in 200..299 && try { JSONObject(r.second).optBoolean("success") } catch (e: Exception) { false }
                    // A failed send is reported ahead of the match verdict; only a stored match
                    // reloads the screen.
                    if (!ok) stop("Could not send. Try again.", Ui.RED)
                    else if (!matched) stop("Selfie did not match. Try again.", Ui.RED)
                    else { toast("Selfie verified."); load(false) }
                }
            }
        }
    }

    private fun sendPlate(number: String, btn: TextView) {
        // The guards run in order: a send already running, then an empty number, then a missing
        // photo.
        if (sending) return
        if (number.isEmpty()) { toast("Enter the plate number."); return }
        val photo = plate ?: run { toast("Take a photo of the plate first."); return }
        sending = true
        btn.text = I18n.tr("Sending...")
        val b = JSONObject().put("driverId", driverId).put("plateNumber", number).put("photo", photo)
        bg({ try { http("POST", "/api/driver/verify/plate", b.toString()) } catch (e: Exception) { Pair(0, "") } }) { r ->
            val j = try { JSONObject(r.second) } catch (e: Exception) { JSONObject() }
            // On success the reload shows the plate as pending. On failure the button is reset and
            // the server's message is shown if it gave one.
            if (r.first in 200..299 && j.optBoolean("success")) { toast("Sent. The admin will check it."); load(false); return@bg }
            sending = false; btn.text = I18n.tr("Send plate for approval")
            toast(j.optString("message", "Could not send. Try again."))
        }
    }

    private fun say(text: String, color: Int) {
        selfieState.text = I18n.tr(text); selfieState.setTextColor(color); selfieState.visibility = View.VISIBLE
    }

    private fun dataUrl(b: Bitmap): String {
        val out = ByteArrayOutputStream()
        // NO_WRAP keeps the base64 on one line, as a data-URL needs.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun camera(code: Int) {
        // Set before the permission check, so the retry after the permission is granted knows
        // which photo to take.
        pendingCode = code
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which calls camera again if the
            // permission was granted.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAM_PERM); return
        }
        try {
            val f = Photos.tempFile(this)
            // Remembered before the launch, because the result only carries the request code.
            camFile = f
            val i = Photos.captureIntent(this, f)
            // Camera apps that know it open the front camera for the selfie.
            if (code == SELFIE) i.putExtra("android.intent.extras.CAMERA_FACING", 1)
            // The request code tells onActivityResult whether the photo is the selfie or the
            // plate.
            startActivityForResult(i, code)
        } catch (e: Exception) { toast("Could not open the camera.") }
    }

    override fun onRequestPermissionsResult(code: Int, p: Array<out String>, r: IntArray) {
        super.onRequestPermissionsResult(code, p, r)
        if (code != CAM_PERM) return
        // An empty result array means the request was interrupted; it is treated like a refusal.
        if (r.isNotEmpty() && r[0] == PackageManager.PERMISSION_GRANTED) camera(pendingCode) else toast("Camera permission is needed for this check.")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        // Other request codes and cancelled captures are ignored, and so is a missing camFile.
        if ((code != SELFIE && code != PLATE) || result != RESULT_OK) return
        val f = camFile ?: return
        bg({ Photos.toDataUrl(f) }) { url ->
            if (url == null) { toast("Could not read the photo. Try again."); return@bg }
            // The request code picks the field and the thumbnail; a new photo replaces the earlier
            // one.
            val thumb = if (code == SELFIE) { selfie = url; selfieThumb } else { plate = url; plateThumb }
            // The thumbnail appears only if the data-URL decodes back to a bitmap.
            Photos.bitmapOf(url)?.let { thumb.setImageBitmap(it); thumb.visibility = View.VISIBLE }
        }
    }

    private companion object {
        /**
         * Distinct request codes let the permission answer and the two camera results be told
         * apart.
         */
        const val CAM_PERM = 7311; const val SELFIE = 7312; const val PLATE = 7313
        /** The largest face-descriptor distance that still counts as the same person. */
        const val MATCH_MAX = 0.5
        /**
         * The plate status is asked again every 5 s while it waits.
         */
        const val POLL_MS = 5000L
    }
}
