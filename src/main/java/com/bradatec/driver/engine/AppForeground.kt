/*
 * Counts the app's started screens through paired onStart and onStop calls, and sends hide or show
 * actions to FloatingBubbleService only while its online flag reads true. onStart raises the
 * count, cancels any pending show and hides the bubble. When onStop brings the count to zero, it
 * posts a delayed show that checks again that no screen started in between. All count access is
 * synchronized, including from the posted runnable.
 */
package com.bradatec.driver.engine

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.bradatec.driver.FloatingBubbleService
import kotlin.math.max

// চালু থাকা স্ক্রিনের সংখ্যা গুনে রাখে; অ্যাপ সামনে এলে bubble লুকায়, পেছনে গেলে দেখায়।
object AppForeground {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Number of onStart calls not yet matched by onStop.
     */
    private var started = 0
    // ছোট debounce — onStop-এর পরপরই onStart হলে bubble দেখানো বাতিল হয়।
    private const val SHOW_DELAY_MS = 600L

    @JvmStatic @Synchronized fun isFront(): Boolean = started > 0

    @JvmStatic @Synchronized fun onStart(c: Context) {
        started++
        main.removeCallbacksAndMessages(null)
        if (FloatingBubbleService.readOnlineFlag(c, false)) send(c, "HIDE_BUBBLE")
    }

    @JvmStatic @Synchronized fun onStop(c: Context) {
        // Clamped so that an unmatched onStop never drives the count below zero.
        started = max(0, started - 1)
        if (started == 0) {
            // The application context is captured so the delayed runnable does not hold the
            // stopping screen's context.
            val appContext = c.applicationContext
            main.removeCallbacksAndMessages(null)
            main.postDelayed({
                if (!isFront() && FloatingBubbleService.readOnlineFlag(appContext, false))
                    send(appContext, "SHOW_BUBBLE")
            }, SHOW_DELAY_MS)
        }
    }

    private fun send(c: Context, action: String) {
        try {
            val i = Intent(c, FloatingBubbleService::class.java).setAction(action)
            // Only SHOW_BUBBLE uses startForegroundService on Android O and later, and any
            // exception from starting the service is swallowed.
            if (action == "SHOW_BUBBLE" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                c.startForegroundService(i) else c.startService(i)
        } catch (_: Exception) {}
    }
}
