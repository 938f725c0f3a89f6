package com.bradatec.driver.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

/** The GO button of the offline home screen: a round dial whose ring breathes while it waits. */
class GoDial(c: Context) : View(c) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
    private var pulse = 0f
    private var anim: ValueAnimator? = null

    fun start(still: Boolean) {
        stop()
        if (still) { pulse = 0f; invalidate(); return }
        anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            addUpdateListener { pulse = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    fun stop() { anim?.cancel(); anim = null }

    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        val r = minOf(cx, cy) * 0.78f
        ring.color = Ui.BRAND; ring.alpha = (90 + 120 * pulse).toInt(); ring.strokeWidth = r * 0.08f
        canvas.drawCircle(cx, cy, r + r * 0.1f * (1 + pulse), ring)
        fill.color = Ui.BRAND
        canvas.drawCircle(cx, cy, r, fill)
        label.color = Ui.BRANDINK; label.textSize = r * 0.55f
        canvas.drawText(I18n.tr("GO"), cx, cy - (label.ascent() + label.descent()) / 2, label)
    }
}
