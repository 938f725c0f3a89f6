package com.bradatec.driver.engine

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.bradatec.driver.FarPickup
import com.bradatec.driver.NativeAuth
import com.bradatec.driver.RideCardManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ride-alert engine: holds the live ride offers, rings and vibrates while any are
 * pending, and sends accept/decline as native HTTP calls.
 */
object OfferCenter {

    /**
     * For example, createdAt 1,000 gives expiry 17,000.
     */
    class Offer(
        val rideId: String,
        val driverId: String,
        val pickup: String,
        val drop: String,
        val fare: String,
        val createdAt: Long,
        val tripKm: String = "",
        val badge: String = "",
        val pLat: Double = 0.0,
        val pLng: Double = 0.0,
        val pickupKm: Double = 0.0,
        val tripFare: String = "",
        val pickupFare: String = "",
        val checks: String? = null, // comma-joined rider checks, e.g. "wheelchair,pets"
        val dLat: Double = 0.0,
        val dLng: Double = 0.0
    ) { val expiry get() = createdAt + 16_000L }

    /** Single visibility listener; an offer is only taken over natively while it is set. */
    @JvmStatic @Volatile var listener: Runnable? = null
    @JvmStatic val isVisible get() = listener != null

    private val offers = LinkedHashMap<String, Offer>()

    private data class Pt(val lat: Double, val lng: Double)

    /**
     * Drop point from the payload, in any of these shapes:
     *  - `drop` object { lat, lng } or { coordinates: [lat, lng] }
     *  - `drop` array [lat, lng]
     *  - `stops` array, first stop
     * Falls back to 0,0.
     */
    private fun dropPoint(o: JSONObject): Pt {
        return try {
            // Only a missing "drop" falls through to stops. A JSON null is JSONObject.NULL, not
            // Kotlin null, so it reaches the else branch.
            val d: Any? = o.opt("drop") ?: o.optJSONArray("stops")?.opt(0)
            when (d) {
                is JSONArray -> if (d.length() >= 2) Pt(d.getDouble(0), d.getDouble(1)) else Pt(0.0, 0.0)
                is JSONObject -> {
                    val lat = d.optDouble("lat", 0.0)
                    val lng = d.optDouble("lng", 0.0)
                    // A point at exactly 0,0 counts as absent, so the coordinates array is tried
                    // next.
                    if (lat != 0.0 || lng != 0.0) Pt(lat, lng)
                    else d.optJSONArray("coordinates")?.let {
                        if (it.length() >= 2) Pt(it.getDouble(0), it.getDouble(1)) else Pt(0.0, 0.0)
                    } ?: Pt(0.0, 0.0)
                }
                else -> Pt(0.0, 0.0)
            }
        } catch (_: Exception) { Pt(0.0, 0.0) }
    }

    /** Rider's checks joined with commas, empty entries skipped. */
    private fun checksOf(o: JSONObject): String? {
        // Null when the array is absent, "" when every entry is empty.
        val a = o.optJSONArray("riderChecks") ?: return null
        return (0 until a.length()).map { a.optString(it) }
            .filter { it.isNotEmpty() }.joinToString(",")
    }

    @JvmStatic
    @Synchronized
    fun snapshot(): List<Offer> {
        val now = System.currentTimeMillis()
        val it = offers.values.iterator()
        // Every snapshot prunes expired offers. An offer whose expiry equals now is still kept.
        // The result follows insertion order, and re-delivering an existing rideId keeps its first
        // position.
        while (it.hasNext()) if (it.next().expiry < now) it.remove()
        return offers.values.toList()
    }

    /**
     * Stores a ride alert as an offer and starts alerting. Returns true when the
     * overlay owns this offer (so the caller should NOT warm the webview for it).
     * Cancelled or malformed rides are dropped here without waking the webview.
     */
    @JvmStatic
    fun deliver(ctx: Context, o: JSONObject): Boolean {
        // Record this ride's pickup distance even when no overlay takes the offer
        val pkKm = o.optDouble("pickupKm", 0.0); FarPickup.put(o.optString("rideId"), pkKm)
        // Here the offer is not stored, but the pickup distance above was already recorded.
        if (listener == null) return false            // no native popup ownable — let the caller warm the webview
        val rideId = o.optString("rideId")
        // Returning true also for dropped rides keeps the caller from warming the webview.
        if (rideId.isEmpty()) return true             // malformed — never reopen the webview for junk
        if (RideCardManager.isCancelled(rideId)) return true
        // A missing or older-than-16s createdAt is replaced by now, matching the offer expiry
        var createdAt = o.optLong("createdAt", 0L)
        // A future createdAt, for example from clock skew, passes this check unchanged, because
        // the age comes out negative. A 20s-old value would give an expiry 4s in the past, and the
        // next snapshot would drop the offer at once.
        if (createdAt <= 0 || System.currentTimeMillis() - createdAt > 16_000) createdAt = System.currentTimeMillis()
        var pickup = o.optString("pickupName", "Pickup point")
        o.optJSONObject("pickup")?.optString("text", "")?.takeIf { it.isNotEmpty() }?.let { pickup = it }
        var drop = o.optString("dropName", "Drop")
        o.optJSONArray("stops")?.optJSONObject(0)?.optString("text", "")?.takeIf { it.isNotEmpty() }?.let { drop = it }
        val fare = o.optString("totalFare", o.optString("estimatedFare", "0"))
        val driverId = o.optString("targetDriverId", o.optString("driverId", ""))
        // trip distance — list the field names the server may use
        val tripKm = listOf("totalDistanceKm", "tripDistance", "distance")
            .map { o.optString(it, "") }
            .firstOrNull { it.isNotEmpty() && it != "null" && it != "0" } ?: ""
        // pickup coords — array [lat,lng] or object {lat,lng}
        var pLat = 0.0; var pLng = 0.0
        try {
            val pk = o.opt("pickup")
            if (pk is JSONArray) { pLat = pk.getDouble(0); pLng = pk.getDouble(1) }
            else if (pk is JSONObject) { pLat = pk.optDouble("lat", 0.0); pLng = pk.optDouble("lng", 0.0) }
        } catch (_: Exception) {}
        synchronized(this) {
            // fare breakdown straight from the payload
            val fb = o.optJSONObject("fareBreakdown")
            offers[rideId] = Offer(
                rideId, driverId, pickup, drop, fare, createdAt, tripKm,
                o.optString("riderBadge", "").uppercase(),
                pLat, pLng, o.optDouble("pickupKm", 0.0),
                fb?.optString("tripFare", "") ?: "",
                fb?.optString("pickupFare", "") ?: "",
                checksOf(o), dropPoint(o).lat, dropPoint(o).lng
            )
        }
        startAlert(ctx)
        // The listener is read again here because it is volatile and may have been cleared since
        // the check above.
        listener?.run()
        return true
    }

    /** Drop one offer (or all) and stop alerting once none are left. */
    @JvmStatic fun remove(rideId: String?) {
        synchronized(this) { if (rideId != null) offers.remove(rideId) }
        // The snapshot also prunes expired offers, so the alert stops even when only expired ones
        // remained or rideId was null.
        if (snapshot().isEmpty()) stopAlert()
        listener?.run()
    }
    @JvmStatic fun clear() {
        synchronized(this) { offers.clear() }
        stopAlert(); listener?.run()
    }

    interface AcceptCb { fun done(ok: Boolean, message: String?) }

    private val io = Executors.newSingleThreadExecutor()

    /**
     * Native accept — uses the offer's driver id, or the stored session's when the
     * offer has none. If /accept-bg refuses, the server's message is reported.
     */
    @JvmStatic fun accept(ctx: Context, offer: Offer, cb: AcceptCb) {
        val c = ctx.applicationContext
        // A single-thread executor runs accept, decline and sound refresh one at a time, in
        // submission order.
        io.execute {
            try {
                val s = session(c)
                val driverId = offer.driverId.ifEmpty { s.optString("driverId") }
                val driverData = JSONObject()
                    .put("driverId", driverId)
                    .put("name", s.optString("name", "Driver"))
                    .put("vehicleNo", s.optString("vehicleNo", ""))
                    .put("phone", s.optString("phone", ""))
                    .put("upiId", s.optString("upiId", ""))
                val body = JSONObject()
                    .put("rideId", offer.rideId)
                    .put("driverId", driverId)
                    .put("driverData", driverData)
                val (code, text) = post(c, "/api/ride/accept-bg", body.toString())
                // The callback runs on the io thread, not the main thread.
                if (code in 200..299) cb.done(true, null)
                else cb.done(false, try { JSONObject(text).optString("message", "This ride is not available now.") } catch (_: Exception) { "This ride is not available now." })
            } catch (_: Exception) {
                // Any exception ends here, not only network ones, including a failure while
                // building the body.
                cb.done(false, "No internet. Try again.")
            }
        }
    }

    /** Fire-and-forget server-side decline. */
    @JvmStatic fun decline(ctx: Context, offer: Offer) {
        val c = ctx.applicationContext
        io.execute { try {
            val s = session(c)
            val driverId = offer.driverId.ifEmpty { s.optString("driverId") }
            post(c, "/api/ride/decline", JSONObject().put("rideId", offer.rideId).put("driverId", driverId).toString())
        } catch (_: Exception) {} }
    }

    /** Driver session JSON from the first of the known prefs locations that has one. */
    private fun session(c: Context): JSONObject {
        val sources = arrayOf(
            arrayOf(c.packageName + "_preferences", "67_driver_session"),
            arrayOf("CapacitorStorage", "67_driver_session"),
            arrayOf("CapacitorStorage", "CapacitorStorage.67_driver_session")
        )
        for ((f, k) in sources) {
            try {
                val j = c.getSharedPreferences(f, Context.MODE_PRIVATE).getString(k, null)
                // An empty value or bad JSON moves on to the next source.
                if (!j.isNullOrEmpty()) return JSONObject(j)
            } catch (_: Exception) {}
        }
        // With no session, the optString calls fall back to "", or to "Driver" for the name.
        return JSONObject()
    }

    private fun post(c: Context, path: String, json: String): Pair<Int, String> {
        val con = (URL("https://api.ride-service.example$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 6000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            NativeAuth.apply(this, c)
        }
        con.outputStream.use { it.write(json.toByteArray()) }
        val code = con.responseCode
        // HttpURLConnection throws from inputStream on error codes, so errorStream is read for 400
        // and above. A null stream yields "".
        val text = (if (code >= 400) con.errorStream else con.inputStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        con.disconnect()
        return code to text
    }

    // ─── Custom alert sound ────────────────────────────────────────────────────
    /** Keep the cached file current (re-downloaded once older than 6h). */
    @Suppress("unused") private fun refreshSound(ctx: Context) {
        val dest = File(ctx.cacheDir, "ring_custom_driver_alert.mp3")
        // 6 * 3,600,000 ms = 21,600,000 ms, which is 6 hours.
        if (dest.exists() && System.currentTimeMillis() - dest.lastModified() < 6 * 3600_000L) return
        io.execute {
            try {
                val c = URL("https://api.ride-service.example/sounds/custom_driver_alert.mp3")
                    .openConnection() as HttpURLConnection
                c.connectTimeout = 4000; c.readTimeout = 6000
                if (c.responseCode == 200) {
                    val tmp = File(dest.path + ".tmp")
                    c.inputStream.use { i -> tmp.outputStream().use { i.copyTo(it) } }
                    // The download goes to a temp file and is renamed only if it is larger than
                    // 1000 bytes, so a partial or tiny file never replaces the cached sound.
                    if (tmp.length() > 1000) { dest.delete(); tmp.renameTo(dest) } else tmp.delete()
                }
                c.disconnect()
            } catch (_: Exception) {}
        }
    }

    // ─── Alert (ring + vibrate) ────────────────────────────────────────────────
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    @Synchronized private fun startAlert(ctx: Context) {
        // playback is handled by RideTone
        RideTone.start(ctx)
        // A non-null vibrator means the looping vibration is already running.
        if (vibrator != null) return
        try {
            val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // The pattern waits 0ms, then vibrates 600ms and pauses 300ms, three times. Repeat
            // index 0 loops it from the start every 2,400ms until cancel.
            val pattern = longArrayOf(0, 600, 300, 600, 300, 600)
            if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(pattern, 0))
            else v.vibrate(pattern, 0)
            vibrator = v
        } catch (_: Exception) {}
    }

    @Synchronized @JvmStatic fun stopAlert() {
        RideTone.stop()
        try { vibrator?.cancel() } catch (_: Exception) {}
        // Cleared so the next startAlert starts vibrating again.
        vibrator = null
    }
}
