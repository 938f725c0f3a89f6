package com.bradatec.driver.ui

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.WeakHashMap
import kotlin.jvm.JvmStatic

/**
 * Back-button behaviour for the driver app — one rule app-wide:
 *
 *   root screen  →  first press shows "press again to minimise",
 *                   a second press inside 2.5s minimises (never kills);
 *   inner screen →  back closes the screen.
 *
 * On Android 13 (API 33+) every screen registers an OnBackInvokedCallback
 * that forwards the press to [Activity.onBackPressed].
 */
object Back {

    /**
     * This is shared by all screens. It holds the time of the first root press, and 0 means no
     * press is pending.
     */
    private var lastAt = 0L

    /** Register the back callback on every screen (Android 13+). */
    @JvmStatic
    fun install(app: Application) {
        // Below API 33 the system calls onBackPressed itself, so no callback is needed.
        if (Build.VERSION.SDK_INT < 33) return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // The callback is kept so it can be unregistered later. Weak keys stop this map from
            // keeping an activity alive.
            private val calls = WeakHashMap<Activity, OnBackInvokedCallback>()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                val callback = OnBackInvokedCallback { activity.onBackPressed() }
                calls[activity] = callback
                activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback
                )
            }
            override fun onActivityDestroyed(activity: Activity) {
                val callback = calls.remove(activity) ?: return
                try {
                    activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
                } catch (e: Exception) { /* already gone */ }
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /** A back press from screen [activity]: inner pages close, the root confirms minimise. */
    @JvmStatic
    fun press(activity: Activity) {
        // On an inner screen a single press closes it. Only the task root asks for confirmation.
        if (!activity.isTaskRoot) {
            // Not the root of the task — behave like a normal back.
            activity.finish()
            return
        }
        confirmMinimise(activity)
    }

    @JvmStatic
    fun confirmMinimise(activity: Activity) {
        val now = SystemClock.elapsedRealtime()
        // The clock is monotonic, so wall-clock changes have no effect. With a first press at
        // 10,000 ms, a press at 11,800 minimises, while one at 13,000 shows the toast again.
        if (now - lastAt < 2500) {
            // The reset means the first press after the app comes back only shows the toast again.
            lastAt = 0
            // This moves the task to the background without finishing the activity.
            activity.moveTaskToBack(true)
        } else {
            lastAt = now
            Toast.makeText(activity, I18n.tr("Press back once more to minimise the app"), Toast.LENGTH_SHORT).show()
        }
    }
}
