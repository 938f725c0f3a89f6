/*
 * Builds the views, drawables and text formats the Kotlin screens share, reading its colour fields
 * at the moment of each call. Theme.refresh calls palette to swap those fields, so views made
 * before a theme change keep their old colours and only follow the new theme once they are
 * rebuilt. Every label goes through I18n.tr in text, which button also uses, so callers pass the
 * untranslated text.
 */
package com.bradatec.driver.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** The shared look of the Kotlin screens. Theme.refresh sets the colours for light or dark. */
object Ui {
    /**
     * The fields start with the dark colours; palette never changes BRAND or BRANDINK, so both
     * stay the same in light and dark.
     */
    var PAGE = 0xFF22262B.toInt()
    var CARD = 0xFF23272C.toInt()
    var INK = 0xFFEDF1F6.toInt()
    var GREY = 0xFF8E98A5.toInt()
    var BRAND = 0xFF0A84FF.toInt()
    var LINE = 0xFF2F353C.toInt()
    var BRANDINK = 0xFFFFFFFF.toInt()
    var RED = 0xFFFF6B6B.toInt()
    var GREEN = 0xFF30D158.toInt()

    internal fun palette(dark: Boolean) {
        PAGE = if (dark) 0xFF22262B.toInt() else 0xFFE6EAF0.toInt()
        CARD = if (dark) 0xFF23272C.toInt() else 0xFFE7EBF1.toInt()
        INK = if (dark) 0xFFEDF1F6.toInt() else 0xFF1D2530.toInt()
        GREY = if (dark) 0xFF8E98A5.toInt() else 0xFF667386.toInt()
        LINE = if (dark) 0xFF2F353C.toInt() else 0xFFD3D9E2.toInt()
        RED = if (dark) 0xFFFF6B6B.toInt() else 0xFFD92D20.toInt()
        GREEN = if (dark) 0xFF30D158.toInt() else 0xFF1E8E3E.toInt()
    }

    /**
     * Rounds half up: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()

    fun text(c: Context, s: String, sizeSp: Int, color: Int, bold: Boolean = false) = TextView(c).apply {
        text = I18n.tr(s); textSize = sizeSp.toFloat(); setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** A filled button; when the label has the fill's colour the button is an outline on a card. */
    fun button(c: Context, label: String, fill: Int = BRAND, textColor: Int = BRANDINK, onClick: () -> Unit) =
        text(c, label, 16, textColor, true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = dp(c, 16).toFloat()
                // "Take selfie" passes BRAND as both colours, so it gets a CARD fill with a 2 dp
                // BRAND border and BRAND text.
                if (fill == textColor) { setColor(CARD); setStroke(dp(c, 2), fill) } else setColor(fill)
            }
            setOnClickListener { onClick() }
            Neo.pressable(this)
        }

    /**
     * Width -1 matches the parent; the default height -2 wraps the content, and callers pass a
     * dp-converted height for fixed-size rows.
     */
    fun lp(c: Context, topMarginDp: Int, height: Int = -2) =
        LinearLayout.LayoutParams(-1, height).apply { topMargin = dp(c, topMarginDp) }

    fun card(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        background = Neo.raised(c, 18f)
        setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14))
    }

    fun round(c: Context, color: Int, radiusDp: Int): Drawable =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(c, radiusDp).toFloat() }

    /**
     * 250.0 gives "₹250" and 99.5 gives "₹99.50"; Locale.US keeps the dot as the decimal
     * separator.
     */
    fun money(v: Double): String =
        "₹" + if (v % 1.0 == 0.0) String.format(Locale.US, "%.0f", v) else String.format(Locale.US, "%.2f", v)

    /** A server ISO time as a short local date; what can't be read is shown as given. */
    fun date(iso: String): String {
        if (iso.isEmpty()) return ""
        // The forms are tried from most to least detailed. X accepts "Z" or an offset. The last
        // form reads only the leading date, so a time written some other way still yields its day.
        for (f in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd")) {
            try {
                val p = SimpleDateFormat(f, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                return SimpleDateFormat("d MMM yyyy", Locale.US).format(p.parse(iso)!!)
            } catch (_: Exception) { }
        }
        return iso
    }

    fun styleSlider(c: Context, bar: SeekBar) {
        val bg = GradientDrawable().apply { setColor(if (Theme.dark) 0xFF171A1E.toInt() else 0xFFCDD4DF.toInt()); cornerRadius = dp(c, 5).toFloat(); setSize(-1, dp(c, 10)) }
        val fill = GradientDrawable().apply { setColor(BRAND); cornerRadius = dp(c, 5).toFloat(); setSize(-1, dp(c, 10)) }
        val lay = LayerDrawable(arrayOf(bg, ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)))
        // SeekBar finds its track and fill layers by these two ids; the ClipDrawable shows as much
        // of the fill as the progress level allows.
        lay.setId(0, android.R.id.background); lay.setId(1, android.R.id.progress)
        bar.progressDrawable = lay
        bar.thumb = GradientDrawable().apply {
            shape = GradientDrawable.OVAL; setColor(if (Theme.dark) 0xFFEDF1F6.toInt() else 0xFFFFFFFF.toInt())
            setStroke(dp(c, 4), BRAND); setSize(dp(c, 28), dp(c, 28))
        }
        // With a zero offset and padding of half the 28 dp thumb, the thumb stays fully visible at
        // both ends.
        bar.thumbOffset = 0; bar.splitTrack = false
        bar.setPadding(dp(c, 14), 0, dp(c, 14), 0)
    }
}
