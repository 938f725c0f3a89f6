package com.bradatec.driver.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.MotionEvent
import android.view.View

/** Soft raised, inset and glowing surfaces, and the press feedback of tappable views. */
object Neo {
    private fun shade(color: Int, f: Float): Int {
        fun ch(s: Int) = (((color shr s) and 0xFF) * f).toInt().coerceIn(0, 255) shl s
        return (color and 0xFF000000.toInt()) or ch(16) or ch(8) or ch(0)
    }

    private fun layered(c: Context, radiusDp: Float, color: Int, edge: Int, oval: Boolean): Drawable {
        val r = radiusDp * c.resources.displayMetrics.density
        fun g(col: Int) = GradientDrawable().apply { if (oval) shape = GradientDrawable.OVAL else cornerRadius = r; setColor(col) }
        val d = (2 * c.resources.displayMetrics.density).toInt()
        return LayerDrawable(arrayOf(g(edge), g(color))).apply { setLayerInset(1, d, d, d, d) }
    }

    @JvmStatic @JvmOverloads
    fun raised(c: Context, radiusDp: Float, color: Int = Ui.CARD): Drawable =
        layered(c, radiusDp, color, shade(color, if (Theme.dark) 1.35f else 0.88f), false)

    @JvmStatic @JvmOverloads
    fun inset(c: Context, radiusDp: Float, color: Int = Ui.CARD): Drawable =
        layered(c, radiusDp, shade(color, if (Theme.dark) 0.8f else 0.94f), shade(color, 0.7f), false)

    @JvmStatic @JvmOverloads
    fun glow(c: Context, radiusDp: Float, color: Int = Ui.BRAND): Drawable =
        layered(c, radiusDp, color, shade(color, 1.4f), false)

    /** A circle (or rounded square) in the raised style, or inset when style is 1. */
    @JvmStatic @JvmOverloads
    fun round(c: Context, circle: Boolean = true, style: Int = 0, color: Int = Ui.CARD): Drawable =
        if (!circle) (if (style == 1) inset(c, 14f, color) else raised(c, 14f, color))
        else if (style == 1) layered(c, 0f, shade(color, 0.8f), shade(color, 0.7f), true)
        else layered(c, 0f, color, shade(color, if (Theme.dark) 1.35f else 0.88f), true)

    @JvmStatic @JvmOverloads
    fun pressable(v: View, scale: Float = 0.96f) {
        v.setOnTouchListener { view, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> view.animate().scaleX(scale).scaleY(scale).setDuration(80).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            }
            false
        }
    }

    @JvmStatic
    fun pop(v: View, delayMs: Long) {
        v.alpha = 0f; v.translationY = 12f
        v.animate().alpha(1f).translationY(0f).setStartDelay(delayMs).setDuration(220).start()
    }
}
