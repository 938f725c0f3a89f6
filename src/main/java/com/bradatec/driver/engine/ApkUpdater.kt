package com.bradatec.driver.engine

import android.app.Activity

object ApkUpdater {
    fun resume(a: Activity) {}
    fun start(a: Activity, url: String, onFail: (() -> Unit)? = null) {}
}
