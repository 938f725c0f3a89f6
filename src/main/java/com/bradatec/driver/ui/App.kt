package com.bradatec.driver.ui

import android.app.Application
import android.content.res.Configuration

/** Application class: refreshes the theme and installs the back handling before any screen is created. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs before any screen is created, so the first screen already has theme values and
        // back handling.
        Theme.refresh(this)
        Back.install(this)
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The theme is read again here, so screens created after a configuration change use the
        // new values.
        Theme.refresh(this)
    }
}
