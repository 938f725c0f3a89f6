/*
 * Turns the stored theme mode into the dark flag and Ui's colours: set saves a mode and calls
 * refresh, which reads it back, works out "device" from the system night-mode bits and repaints
 * Ui's palette.
 */
package com.bradatec.driver.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration

/** Light, dark or device theme, kept in preferences; dark when nothing is chosen. */
object Theme {
    var dark = true
        private set

    @JvmStatic
    fun mode(c: Context): String =
        c.getSharedPreferences("NativeTheme", Context.MODE_PRIVATE).getString("mode", "dark") ?: "dark"

    @JvmStatic
    fun set(c: Context, mode: String) {
        c.getSharedPreferences("NativeTheme", Context.MODE_PRIVATE).edit().putString("mode", mode).commit()
        refresh(c)
    }

    @JvmStatic
    fun refresh(c: Context) {
        // Any value other than "light" or "device", a missing one included, counts as dark.
        dark = when (mode(c)) {
            "light" -> false
            "device" -> (c.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            else -> true
        }
        Ui.palette(dark)
    }

    @JvmStatic
    fun bars(a: Activity, color: Int) {
        a.window.statusBarColor = color
        a.window.navigationBarColor = color
    }
}
