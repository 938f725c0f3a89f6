/*
 * Shows a driver's position and a demand heatmap on an osmdroid map inside a FrameLayout that
 * stays hidden until setActive(true). While active, a 60-second poll fetches weighted demand
 * points on a single background thread; buildHeat turns them into two bitmaps and up to 12
 * labelled peaks, and the result is handed back to the main thread through the volatile heat
 * field. Location fixes from LocationManager go to onPosition, which animates carLat/carLng toward
 * each new fix. The Layer overlay reads heat, the car position and the animator fractions on every
 * redraw. Animators, polling and location updates all stop in stopAll, and
 * onResume/onPause/onDestroy must be forwarded from the host.
 */
package com.bradatec.driver.ui

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bradatec.driver.NativeAuth
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Driver map:
 *
 *  • OpenStreetMap tiles served through the app server, optionally dark-filtered
 *  • Demand heatmap built from the server's weighted points — a grey-to-orange
 *    warm layer plus a pulsing red hot layer
 *  • Pulsing you-dot with a car marker that rotates to the heading
 *  • A count label per labelled demand spot
 *  • Smooth GPS interpolation between fixes so the car glides, plus
 *    auto-follow with a "recenter" button that turns it back on.
 */
class MapPanel(private val act: Activity) {

    /**
     * Wraps the map so touch gestures reach it: on ACTION_DOWN the parent is asked not to
     * intercept, so an enclosing scroll container cannot take over a pan. It returns the default
     * result, so it never takes events away from its children.
     */
    val root: FrameLayout = object : FrameLayout(act) {
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
                // Any drag on the map turns auto-follow off, so onPosition stops re-centering
                // until the recenter button sets follow back to true.
                MotionEvent.ACTION_MOVE -> follow = false
            }
            return super.onInterceptTouchEvent(ev)
        }
    }
    private val mapView: MapView
    private val statusChip: TextView
    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread, so demand fetches run one at a time and in order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Built on the first draw that has a car, and reused after that.
     */
    private val carBmp by lazy { carBitmap() }

    /**
     * Gates onPosition, the poll loop and fetch results, so late callbacks after deactivation
     * change nothing.
     */
    private var active = false
    /**
     * True until the first fix of an activation has zoomed the map in; while it is true and there
     * is no car, the first demand result may move the camera to the strongest peak.
     */
    private var first = true
    private var follow = true            // auto-follow until the driver pans away
    /**
     * False until a fix arrives; the car, the pulse ring and car-based fetch queries all depend on
     * it.
     */
    private var haveCar = false
    private var carLat = 0.0; private var carLng = 0.0
    private var carAlpha = 0f            // 0 at first fix → 1, fades in (cinematic onboard)
    /**
     * Degrees clockwise from north, kept from the last fix that was moving fast enough.
     */
    private var bearing = 0f
    /**
     * Repeating 0→1 fraction that drives the ring around the car.
     */
    private var pulseF = 0f
    /**
     * 0↔1 fraction that makes the hot layer's opacity breathe.
     */
    private var heatF = 0f
    private var pulseAnim: ValueAnimator? = null
    private var heatAnim: ValueAnimator? = null
    private var moveAnim: ValueAnimator? = null
    private var fadeAnim: ValueAnimator? = null
    private var lm: LocationManager? = null
    private var listener: LocationListener? = null

    /**
     * Written on the main thread from fetch results and read by Layer.draw; null means no demand
     * layer is drawn.
     */
    @Volatile private var heat: Heat? = null

    init {
        // osmdroid reads this global configuration when tiles are loaded, so it is set before the
        // MapView is built. The tile cache lives under the app's cache directory.
        val cfg = Configuration.getInstance()
        cfg.userAgentValue = "Mozilla/5.0 (Linux; Android) 67Partner/2.56"
        val base = File(act.cacheDir, "osmdroid"); base.mkdirs()
        cfg.osmdroidBasePath = base
        cfg.osmdroidTileCache = File(base, "tiles")

        mapView = MapView(act)
        mapView.setTileSource(TILES)
        mapView.setMultiTouchControls(true)
        mapView.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        // The upper limit matches the tile source's maximum zoom of 19.
        mapView.setMinZoomLevel(4.0)
        mapView.setMaxZoomLevel(19.0)
        mapView.setTilesScaledToDpi(true)
        // The dark filter is chosen once, at construction; a later theme change does not update
        // it.
        if (Theme.dark) mapView.overlayManager.tilesOverlay.setColorFilter(darkFilter())
        mapView.setBackgroundColor(Ui.PAGE)
        // The single overlay that draws the heat layers, labels and car.
        mapView.overlays.add(Layer())
        // A regional starting view until a fix or demand data moves the camera.
        mapView.controller.setZoom(10.5)
        mapView.controller.setCenter(GeoPoint(26.9124, 75.7873))
        root.setBackgroundColor(Ui.PAGE)
        root.addView(mapView, FrameLayout.LayoutParams(-1, -1))

        val credit = Ui.text(act, "© OpenStreetMap contributors", 9, Color.parseColor("#9CA3AF"))
        credit.setBackgroundColor(Color.parseColor("#991E2227"))
        credit.setPadding(dp(4), 0, dp(4), 0)
        root.addView(credit, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END))

        // Its text is replaced by showSummary after every successful fetch.
        statusChip = chip("Looking for ride requests...", true)
        val cdp = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START)
        cdp.setMargins(dp(10), dp(10), 0, 0)
        root.addView(statusChip, cdp)

        // Demand legend explaining the colours.
        val legend = LinearLayout(act); legend.orientation = LinearLayout.HORIZONTAL
        // The red and blue entries use the same colours as the HIGH and MEDIUM label pills from
        // labelBitmap.
        legend.background = Ui.round(act, Color.parseColor("#DD1E2227"), 14)
        legend.setPadding(dp(10), dp(6), dp(10), dp(6))
        legend.addView(dotText("●", "#FF3B30", "High demand"))
        legend.addView(dotText("●", "#0A84FF", "Busy"))
        legend.addView(dotText("●", "#9CA3AF", "Quiet"))
        val ld = FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START)
        ld.setMargins(dp(10), 0, 0, dp(10)); root.addView(legend, ld)

        // Recenter / follow-me button.
        val recenter = TextView(act).apply {
            text = "⌖"; setTextColor(Color.WHITE); textSize = 22f; gravity = Gravity.CENTER
            background = Ui.round(act, Color.parseColor("#DD1E2227"), 22)
            // Follow is turned back on even without a fix, so the first fix will then start
            // centering the map.
            setOnClickListener {
                follow = true
                // Zooms to street level (16) over 700 ms.
                if (haveCar) mapView.controller.animateTo(GeoPoint(carLat, carLng), 16.0, 700)
            }
        }
        val rd = FrameLayout.LayoutParams(dp(44), dp(44), Gravity.BOTTOM or Gravity.END)
        rd.setMargins(0, 0, dp(10), dp(10)); root.addView(recenter, rd)

        // Stays hidden until setActive(true) shows it.
        root.visibility = View.GONE
    }

    /**
     * Draws a top-down car, 48dp square, facing the top edge: an offset translucent shadow, a
     * white outline, a blue body, two white window strips and two light dots at the front.
     * Layer.draw rotates it by the heading, so bearing 0 points the front north.
     */
    private fun carBitmap(): Bitmap {
        val s = dp(48)
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The body takes 46% of the width and 86% of the height, centred in the square.
        val w = s * 0.46f; val h = s * 0.86f
        val body = RectF((s - w) / 2, (s - h) / 2, (s + w) / 2, (s + h) / 2)
        p.color = Color.argb(70, 0, 0, 0)
        c.drawRoundRect(RectF(body.left + 3, body.top + 4, body.right + 3, body.bottom + 4), w * 0.3f, w * 0.3f, p)
        p.color = Color.WHITE
        c.drawRoundRect(RectF(body.left - 2, body.top - 2, body.right + 2, body.bottom + 2), w * 0.34f, w * 0.34f, p)
        p.color = Color.parseColor("#0A84FF")
        c.drawRoundRect(body, w * 0.3f, w * 0.3f, p)
        p.color = Color.parseColor("#FFFFFF")
        c.drawRoundRect(RectF(body.left + w * 0.12f, body.top + h * 0.20f, body.right - w * 0.12f, body.top + h * 0.36f), 6f, 6f, p)
        c.drawRoundRect(RectF(body.left + w * 0.14f, body.top + h * 0.62f, body.right - w * 0.14f, body.top + h * 0.74f), 6f, 6f, p)
        p.color = Color.parseColor("#FFD9C2")
        c.drawCircle(body.left + w * 0.22f, body.top + h * 0.07f, w * 0.07f, p)
        c.drawCircle(body.right - w * 0.22f, body.top + h * 0.07f, w * 0.07f, p)
        return bmp
    }

    // ── activation ──────────────────────────────────────────────────────────
    /** Starts or stops the full lifecycle (heatmap + demand-zone polling + GPS). */
    fun setActive(on: Boolean) {
        // Repeated calls with the same value do nothing, so the animations and poll chain are
        // never started twice.
        if (on == active) return
        active = on
        if (on) {
            // Each activation starts again with the zoom-in on the first fix and with auto-follow
            // on.
            first = true; follow = true
            // Cinematic onboard fade/scale in.
            root.visibility = View.VISIBLE
            root.alpha = 0f; root.scaleX = 0.94f; root.scaleY = 0.94f
            root.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(520)
                .setInterpolator(DecelerateInterpolator()).start()
            // active is already true here, so the cached fix passed to onPosition is accepted and
            // the car appears without waiting for a new fix.
            startUpdates()
            lastKnown()?.let { onPosition(it) }
            startAnimations()
            // Removing any queued poll first keeps a single 60-second chain; posting runs the
            // first fetch right away.
            ui.removeCallbacks(poll); ui.post(poll)
        } else {
            // Hiding without an animation; stopAll also clears haveCar, so the car fades in again
            // on the next activation.
            stopAll(); root.visibility = View.GONE
        }
    }

    private fun stopAll() {
        active = false
        ui.removeCallbacks(poll)
        stopUpdates()
        pulseAnim?.cancel(); heatAnim?.cancel(); moveAnim?.cancel(); fadeAnim?.cancel()
        // The last heat result is kept and is drawn again on the next activation until a new fetch
        // replaces it.
        haveCar = false; carAlpha = 0f
    }

    /**
     * The pulse restarts every 2.2 s and invalidates the map on each frame. The heat animator only
     * updates heatF and depends on those pulse redraws to show its changes.
     */
    private fun startAnimations() {
        pulseAnim?.cancel(); heatAnim?.cancel()
        pulseAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2200; repeatCount = ValueAnimator.INFINITE
            addUpdateListener { pulseF = it.animatedValue as Float; mapView.postInvalidate() }
            start()
        }
        heatAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1400; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            addUpdateListener { heatF = it.animatedValue as Float }
            start()
        }
    }

    /**
     * Location updates restart only while active; onPause stops them without changing active.
     */
    fun onResume() { mapView.onResume(); if (active) startUpdates() }
    fun onPause() { mapView.onPause(); stopUpdates() }
    /**
     * Shutting the executor interrupts any fetch still running; detach errors are ignored.
     */
    fun onDestroy() { stopAll(); io.shutdownNow(); try { mapView.onDetach() } catch (e: Exception) {} }
    fun onStart() {}; fun onStop() {}; fun onCreate(b: Bundle?) {}; fun onLowMemory() {}

    // ── location ────────────────────────────────────────────────────────────
    private fun lastKnown(): Location? = try {
        // Picks the newest cached fix among the enabled providers. Any exception, such as a
        // missing permission, gives null.
        val m = act.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        m.getProviders(true).mapNotNull { m.getLastKnownLocation(it) }.maxByOrNull { it.time }
    } catch (e: Exception) { null }

    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        // One listener at a time; stopUpdates clears it so a later call registers again.
        if (listener != null) return
        // Without fine-location permission this returns without setting listener, so the next
        // onResume or activation tries again.
        if (act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        try {
            val m = act.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            lm = m
            val l = LocationListener { onPosition(it) }
            listener = l
            // GPS sends at most every 2 s or 3 m and network every 4 s or 10 m. Both go to the
            // same listener on the main looper, so onPosition always runs on the UI thread.
            if (m.isProviderEnabled(LocationManager.GPS_PROVIDER))
                m.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 3f, l, Looper.getMainLooper())
            if (m.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                m.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 10f, l, Looper.getMainLooper())
        } catch (e: Exception) {}
    }
    /**
     * Errors from removeUpdates are ignored, and the listener is cleared in every case.
     */
    private fun stopUpdates() {
        try { val l = listener; if (l != null) lm?.removeUpdates(l) } catch (e: Exception) {}
        listener = null
    }

    /**
     * Takes each fix, updates the heading, fades the car in on the first fix and glides the marker
     * toward the new point.
     */
    private fun onPosition(loc: Location) {
        if (!active) return
        // The heading changes only above 1.2 m/s, so GPS jitter while stopped does not spin the
        // car.
        if (loc.hasBearing() && loc.speed > 1.2f) bearing = loc.bearing
        val toLat = loc.latitude; val toLng = loc.longitude
        // On the first fix the car starts at the target, so the glide below has zero length. It
        // fades in over 700 ms after a 500 ms delay.
        if (!haveCar) {
            haveCar = true; carLat = toLat; carLng = toLng
            fadeAnim?.cancel()
            fadeAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 700; startDelay = 500
                addUpdateListener { carAlpha = it.animatedValue as Float; mapView.postInvalidate() }
                start()
            }
        }
        // A one-time camera move: jump to the fix at zoom 10.5, then zoom to 16 over 1.6 s.
        if (first) {
            first = false
            mapView.controller.setZoom(10.5)
            mapView.controller.setCenter(GeoPoint(toLat, toLng))
            mapView.controller.animateTo(GeoPoint(toLat, toLng), 16.0, 1600)
        }
        // Smooth glide from the previous fix to this one.
        val fromLat = carLat; val fromLng = carLng
        // The start is the car's current, possibly mid-glide, position, so a fix that arrives
        // during a glide continues from where the car is drawn. Example: halfway through a glide
        // from A to B, a fix at C makes the car move from the midpoint of AB to C over 900 ms.
        moveAnim?.cancel()
        moveAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            addUpdateListener {
                val t = it.animatedValue as Float
                carLat = fromLat + (toLat - fromLat) * t; carLng = fromLng + (toLng - fromLng) * t
                mapView.postInvalidate()
            }
            start()
        }
        // Only the camera is moved; the zoom stays as the driver set it.
        if (follow) mapView.controller.animateTo(GeoPoint(toLat, toLng))
    }

    // ── demand data ─────────────────────────────────────────────────────────
    private val poll = object : Runnable {
        // Stops rescheduling itself once inactive, which ends the chain.
        override fun run() {
            if (!active) return
            fetchZones(); ui.postDelayed(this, 60_000)
        }
    }

    private fun fetchZones() {
        // Read on the calling thread before the work is handed to the executor.
        val lastFix = lastKnown()
        io.execute {
            try {
                // Uses the car's animated position if there is one, else the last cached fix, else
                // sends no coordinates.
                val q = when { haveCar -> "?lat=$carLat&lng=$carLng"; lastFix == null -> ""; else -> "?lat=${lastFix.latitude}&lng=${lastFix.longitude}" }
                val c = URL("https://driver.fleet.example/api/driver/demand-zones$q").openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 12000
                NativeAuth.apply(c, act)
                // An error response body is read too, so it goes through the JSON parse below. Any
                // exception, including a body that is not JSON, skips this update and leaves heat
                // as it was.
                val body = (if (c.responseCode >= 400) c.errorStream else c.inputStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                c.disconnect()
                val o = JSONObject(body)
                val pts = ArrayList<DoubleArray>()
                // Prefer the fine "points" grid (smooth heatmap); fall back to "zones".
                val pa = o.optJSONArray("points")
                // Weights come from "w" for points or "requests" for zones, and default to 1.0. A
                // response with neither array gives an empty list, so heat becomes null.
                if (pa != null) {
                    for (i in 0 until pa.length()) { val z = pa.getJSONObject(i); pts.add(doubleArrayOf(z.getDouble("lat"), z.getDouble("lng"), z.optDouble("w", 1.0))) }
                } else {
                    val za = o.optJSONArray("zones")
                    if (za != null) {
                        for (i in 0 until za.length()) { val z = za.getJSONObject(i); pts.add(doubleArrayOf(z.getDouble("lat"), z.getDouble("lng"), z.optDouble("requests", 1.0))) }
                    }
                }
                // The raster is built on the background thread; only the result goes to the UI
                // thread.
                val h = buildHeat(pts)
                ui.post {
                    // Results that arrive after deactivation are dropped.
                    if (!active) return@post
                    heat = h; showSummary(h)
                    // First data arrives before the car fix → jump to the hottest spot.
                    if (!haveCar && h != null && first && h.peaks.isNotEmpty()) {
                        // peaks[0] is the strongest cell because candidates are sorted by field
                        // value before the greedy pick.
                        mapView.controller.animateTo(GeoPoint(h.peaks[0].lat, h.peaks[0].lng), 14.0, 1200)
                    }
                    mapView.postInvalidate()
                }
            } catch (e: Exception) {}
        }
    }

    private fun showSummary(h: Heat?) {
        // Counts HIGH peaks for the chip. Example: two HIGH peaks give "🔥 High demand in 2 areas",
        // and one gives "area".
        val high = h?.peaks?.count { it.level == "HIGH" } ?: 0
        statusChip.text = I18n.tr(when {
            h == null || h.peaks.isEmpty() -> "No busy areas right now"
            high > 0 -> "🔥 High demand in $high area" + if (high > 1) "s" else ""
            else -> "Busy areas shown on the map"
        })
    }

    // ── heatmap raster ──────────────────────────────────────────────────────
    private class Heat(val south: Double, val west: Double, val north: Double, val east: Double, val warm: Bitmap, val hot: Bitmap, val peaks: List<Peak>)
    /**
     * A labelled demand spot: centre of its grid cell, a level of HIGH, MEDIUM or LOW, and a
     * prebuilt pill bitmap.
     */
    private class Peak(val lat: Double, val lng: Double, val level: String, val label: Bitmap)

    /**
     * Splats every point as a Gaussian onto a metre grid, colours the summed field into two layers
     * and picks labelled peaks. An empty list gives null.
     */
    private fun buildHeat(pts: List<DoubleArray>): Heat? {
        if (pts.isEmpty()) return null
        /**
         * Finds the bounding box of all points in degrees.
         */
        var s = 90.0; var n = -90.0; var w = 180.0; var e = -180.0
        for (p in pts) { s = min(s, p[0]); n = max(n, p[0]); w = min(w, p[1]); e = max(e, p[1]) }
        val midLat = (s + n) / 2
        /**
         * Metres per degree of longitude at the box's middle latitude; one scale serves the whole
         * grid.
         */
        val mPerDegLng = 111320.0 * cos(Math.toRadians(midLat))
        /**
         * Overscan is added on both sides of each axis.
         */
        val pad = Overscan * 2.0
        val wM = (e - w) * mPerDegLng + pad
        val hM = (n - s) * 111320.0 + pad
        /**
         * Cells are at least 55 m, and larger when needed to keep the longer side at about 600
         * cells. Example: a single point gives a 1408 m square, so cell = 55, cols = rows =
         * ceil(25.6)+1 = 27. A 50 km span gives cell ≈ 85.7 m.
         */
        val cell = max(55.0, max(wM, hM) / 600.0)     // about 600 cells across at most
        val cols = ceil(wM / cell).toInt() + 1
        val rows = ceil(hM / cell).toInt() + 1
        val oW = w - Overscan / mPerDegLng            // west edge of the (overscan-padded) grid
        val oN = n + Overscan / 111320.0              // north edge
        /**
         * South and east edges come from whole cell counts, so the bitmap placed between these
         * corners lines up cell for cell with the grid.
         */
        val bSouth = oN - rows * cell / 111320.0
        val bEast = oW + cols * cell / mPerDegLng

        val field = FloatArray(cols * rows)
        /**
         * Each point touches only cells within Overscan metres; with cell = 55, reach = 13 cells
         * in each direction.
         */
        val reach = ceil(Overscan / cell).toInt()
        /**
         * Gaussian factor 1/(2σ²) for the σ = Blur metres in exp(-d²/(2σ²)).
         */
        val inv = 1.0 / (2.0 * Blur * Blur)
        for (p in pts) {
            // Fractional grid position of the point; y grows southward from the north edge,
            // matching bitmap rows.
            val cx = (p[1] - oW) * mPerDegLng / cell
            val cy = (oN - p[0]) * 111320.0 / cell
            val ix = cx.toInt(); val iy = cy.toInt()
            for (yy in -reach..reach) {
                val gy = iy + yy; if (gy !in 0 until rows) continue
                for (xx in -reach..reach) {
                    val gx = ix + xx; if (gx !in 0 until cols) continue
                    // The distance is measured to the cell centre, in metres.
                    val dx = (gx + 0.5 - cx) * cell; val dy = (gy + 0.5 - cy) * cell
                    // Sums contributions, so nearby points add up. A single weight-1 point gives
                    // close to 1 in its own cell.
                    field[gy * cols + gx] += (exp(-(dx * dx + dy * dy) * inv) * p[2]).toFloat()
                }
            }
        }

        // Two layers: a soft grey-to-orange "warm" wash (mid demand) and a red "hot"
        // layer (high demand) drawn over it.
        val warm = IntArray(cols * rows); val hot = IntArray(cols * rows)
        /**
         * Each cell is coloured independently; cells below the first threshold stay fully
         * transparent in both layers.
         */
        for (i in field.indices) {
            val f = field[i]
            if (f < 0.23000002f) continue
            val a = smoothstep(f, 0.24000001f, 0.36f) * 45f   // faint grey wash
            val b = bump(f, 0.3f, 0.05f) * 150f               //   light grey band
            val c = smoothstep(f, 1.4f, 1.6f) * 85f           // → orange at higher demand
            val d = bump(f, 1.5f, 0.08f) * 215f               //   bright orange band
            // Stacks four layers with over. Example: f = 1.0 gives a = 45 and b, c and d = 0, so
            // only the faint grey wash shows.
            warm[i] = over(over(over(over(0, argb(a, 200, 200, 200)), argb(b, 215, 215, 215)), argb(c, 255, 90, 31)), argb(d, 255, 120, 60))
            // The red layer starts to appear at f ≈ 3.25, so a weight-1 point alone never shows
            // red.
            val r2 = smoothstep(f, 3.25f, 3.5500002f) * 120f  // red wash for high demand
            val r1 = bump(f, 3.4f, 0.12f) * 240f              //   bright red band
            hot[i] = over(over(0, argb(r2, 255, 59, 48)), argb(r1, 255, 90, 80))
        }
        /**
         * One pixel per cell; Layer.draw scales it to the map rectangle.
         */
        val hSoft = Bitmap.createBitmap(warm, cols, rows, Bitmap.Config.ARGB_8888)
        val hHot = Bitmap.createBitmap(hot, cols, rows, Bitmap.Config.ARGB_8888)

        // Labelled demand spots: greedy suppression over the strongest cells so
        // nearby cells of the same blob don't both win.
        val idx = ArrayList<Int>()
        /**
         * Only cells with a field of at least 0.30 can become labels; they are sorted strongest
         * first.
         */
        for (i in field.indices) if (field[i] >= 0.30f) idx.add(i)
        if (idx.size > 1) idx.sortWith(Comparator { a, b -> field[b].compareTo(field[a]) })
        val peaks = ArrayList<Peak>()
        /**
         * Minimum spacing between labels: 450 m, in cell units.
         */
        val minSep = 450.0 / cell
        for (i in idx) {
            // At most 12 labels.
            if (peaks.size >= 12) break
            val gx = i % cols; val gy = i / cols
            var tooClose = false
            for (pk in peaks) {
                // The distance from each chosen peak is computed in cell units. A candidate closer
                // than minSep to any chosen peak is skipped, so each blob gets one label at its
                // strongest cell.
                val dy = (pk.lat - (oN - (gy + 0.5) * cell / 111320.0)) * 111320.0 / cell
                val dx = (pk.lng - (oW + (gx + 0.5) * cell / mPerDegLng)) * mPerDegLng / cell
                if (hypot(dx, dy) < minSep) { tooClose = true; break }
            }
            if (tooClose) continue
            val la = oN - (gy + 0.5) * cell / 111320.0
            val ln = oW + (gx + 0.5) * cell / mPerDegLng
            var near = 0.0
            // The label number is the summed weight of all points within 380 m of the cell centre,
            // rounded, not the field value.
            for (q in pts) if (hypot((q[0] - la) * 111320.0, (q[1] - ln) * mPerDegLng) <= 380) near += q[2]
            // HIGH from 3.4 and MEDIUM from 1.5. Example: a field of 2.0 gives MEDIUM and a blue
            // pill with no flame.
            val lvl = if (field[i] >= 3.4f) "HIGH" else if (field[i] >= 1.5f) "MEDIUM" else "LOW"
            peaks.add(Peak(la, ln, lvl, labelBitmap((if (lvl == "HIGH") "🔥 " else "") + Math.round(near), lvl)))
        }
        return Heat(bSouth, oW, oN, bEast, hSoft, hHot, peaks)
    }

    // ── drawing ─────────────────────────────────────────────────────────────
    private inner class Layer : Overlay() {
        /**
         * Reusable paints and points, so draw allocates nothing for them per frame.
         */
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val pt = Point(); private val pt1 = Point()

        /**
         * Converts ground metres to screen pixels with the Web Mercator resolution at this
         * latitude and zoom.
         */
        private fun px(meters: Double, lat: Double, zoom: Double): Float {
            val md = cos(Math.toRadians(lat)) * 156543.03392 / 2.0.pow(zoom)
            return (meters / md).toFloat()
        }

        /**
         * Draws in this order: the warm layer, the hot layer, peak labels, then the pulse ring and
         * the rotated car on top.
         */
        override fun draw(c: Canvas, mv: MapView, shadow: Boolean) {
            if (shadow) return
            val proj = mv.projection; val zoom = mv.zoomLevelDouble
            heat?.let { h ->
                proj.toPixels(GeoPoint(h.north, h.west), pt)
                // The heat rectangle comes from the projected NW and SE corners, so the bitmap
                // stretches with zoom and pan.
                proj.toPixels(GeoPoint(h.south, h.east), pt1)
                val r = RectF(pt.x.toFloat(), pt.y.toFloat(), pt1.x.toFloat(), pt1.y.toFloat())
                bitmapPaint.alpha = 255; c.drawBitmap(h.warm, null, r, bitmapPaint)
                // The hot layer's alpha swings between 150 and 255 with heatF; the warm layer is
                // always opaque.
                bitmapPaint.alpha = (150 + 105 * heatF).toInt(); c.drawBitmap(h.hot, null, r, bitmapPaint)
                bitmapPaint.alpha = 255
                // Labels stay the same screen size at every zoom and are centred on their peak.
                for (pk in h.peaks) {
                    proj.toPixels(GeoPoint(pk.lat, pk.lng), pt)
                    c.drawBitmap(pk.label, pt.x - pk.label.width / 2f, pt.y - pk.label.height / 2f, bitmapPaint)
                }
            }
            if (haveCar) {
                proj.toPixels(GeoPoint(carLat, carLng), pt)
                // The ring grows from 10 m to 100 m of ground and is at least 8 px wide on screen;
                // it fades from alpha 80 to 0 as it grows.
                val rs = px(10.0 + 90.0 * pulseF, carLat, zoom)
                fill.color = Color.argb((80 * (1f - pulseF) * carAlpha).toInt(), 255, 255, 255)
                c.drawCircle(pt.x.toFloat(), pt.y.toFloat(), max(rs, 8f), fill)
                // The canvas is rotated around the car's point, so only the car turns; restore
                // puts the map back.
                c.save(); c.rotate(bearing, pt.x.toFloat(), pt.y.toFloat())
                // The same fade fraction scales the ring and the car, so both appear together on
                // the first fix.
                bitmapPaint.alpha = (255 * carAlpha).toInt()
                c.drawBitmap(carBmp, pt.x - carBmp.width / 2f, pt.y - carBmp.height / 2f, bitmapPaint)
                bitmapPaint.alpha = 255
                c.restore()
            }
        }
    }

    // ── helpers ─────────────────────────────────────────────────────────────
    private fun bump(x: Float, c: Float, w: Float) = max(0f, 1f - abs(x - c) / w)
    /**
     * Hermite 0→1 ramp between a and b, clamped outside. Example: x midway between them gives 0.5.
     */
    private fun smoothstep(x: Float, a: Float, b: Float): Float { val t = ((x - a) / (b - a)).coerceIn(0f, 1f); return t * t * (3 - 2 * t) }
    /**
     * Alpha comes from a float and is clamped to 0..255; the colour channels are trusted as given.
     */
    private fun argb(a: Float, r: Int, g: Int, b: Int) =
        (max(0, min(255, a.toInt())) shl 24) or (r shl 16) or (g shl 8) or b

    /** Source-over of two straight-alpha ARGB colours. */
    private fun over(dst: Int, src: Int): Int {
        // A transparent source returns dst unchanged, which also avoids dividing by a zero alpha
        // below.
        val sa = (src ushr 24) / 255f
        if (sa <= 0f) return dst
        val da = (dst ushr 24) / 255f
        // Example: over a transparent dst, oa = sa and each channel equals the source's, so the
        // colour stays unchanged.
        val oa = sa + da * (1f - sa)
        fun ch(s: Int, d: Int, shift: Int): Float =
            (((s shr shift) and 0xFF) * sa + ((d shr shift) and 0xFF) * da * (1f - sa)) / oa
        // Each channel is divided by oa, so the result stays straight (not premultiplied) alpha,
        // as Bitmap.createBitmap from an int array expects.
        return ((oa * 255f).toInt() shl 24) or (ch(src, dst, 16).toInt() shl 16) or
            (ch(src, dst, 8).toInt() shl 8) or ch(src, dst, 0).toInt()
    }

    /**
     * A pill as wide as the text plus 7dp on each side and 22dp tall; its colour depends on the
     * level.
     */
    private fun labelBitmap(text: String, level: String): Bitmap {
        val t = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = dp(11).toFloat(); typeface = Typeface.DEFAULT_BOLD; color = Color.WHITE }
        val w = (t.measureText(text) + dp(7) * 2).toInt(); val h = dp(22)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor(when (level) { "HIGH" -> "#FF3B30"; "MEDIUM" -> "#0A84FF"; else -> "#4B5563" })
        }
        // A corner radius of half the height gives fully rounded ends.
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), h / 2f, h / 2f, bg)
        // The text baseline sits at 70% of the height.
        c.drawText(text, dp(7).toFloat(), h * 0.7f, t)
        return bmp
    }

    /**
     * The text is translated once, when the chip is built; showSummary translates its own updates.
     */
    private fun chip(text: String, bold: Boolean) = TextView(act).apply {
        // I18n.ensure runs before each tr call in both helpers.
        I18n.ensure(act)
        this.text = I18n.tr(text); setTextColor(Color.WHITE); textSize = 12f
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(dp(12), dp(7), dp(12), dp(7))
        background = Ui.round(act, Color.parseColor("#DD1E2227"), 16)
    }
    private fun dotText(dot: String, color: String, label: String) = TextView(act).apply {
        I18n.ensure(act)
        this.text = "$dot ${I18n.tr(label)}"; setTextColor(Color.parseColor(color)); textSize = 11f
        typeface = Typeface.DEFAULT_BOLD; setPadding(dp(4), 0, dp(8), 0)
    }
    /**
     * Every size in this class goes through Ui.dp.
     */
    private fun dp(v: Int) = Ui.dp(act, v)

    companion object {
        // Also sets the splat cutoff: with Blur at 220 m, contributions beyond 704 m are dropped.
        private const val Overscan = 704.0           // padding (meters) around the points; also the splat reach
        private const val Blur = 220.0               // Gaussian sigma (meters)
        // Tiles come from the app server as zoom/x/y.png, at zoom 0–19 and 256 px.
        private val TILES = object : OnlineTileSourceBase("OsmViaServer", 0, 19, 256, ".png",
            arrayOf("https://driver.fleet.example/tiles/")) {
            override fun getTileURLString(tileIndex: Long) =
                baseUrl + MapTileIndex.getZoom(tileIndex) + "/" + MapTileIndex.getX(tileIndex) + "/" + MapTileIndex.getY(tileIndex) + ".png"
        }
        /** Custom filter turning the light standard OSM tiles into a calm dark style. */
        private fun darkFilter(): ColorMatrixColorFilter {
            // Step one maps each colour channel c to 255 − c and keeps alpha.
            val m = ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
            val hueRotate = ColorMatrix(floatArrayOf(-.574f, 1.43f, .144f, 0f, 0f, .426f, .43f, .144f, 0f, 0f, .426f, 1.43f, -.856f, 0f, 0f, 0f, 0f, 0f, 1f, 0f))
            // postConcat applies each matrix after the previous one: inversion, then the hue
            // matrix, then the 0.85 scale.
            m.postConcat(hueRotate)
            // Scales red, green and blue to 85% and keeps alpha.
            m.postConcat(ColorMatrix(floatArrayOf(.85f, 0f, 0f, 0f, 0f, 0f, .85f, 0f, 0f, 0f, 0f, 0f, .85f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)))
            return ColorMatrixColorFilter(m)
        }
    }
}
