package com.bradatec.driver

import android.content.Context

class MyFirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    companion object {
        @JvmStatic fun ensureNoticeChannel(c: Context) {}
        @JvmStatic fun sendTokenToServer(c: Context, token: String, force: Boolean) {}
    }
}
