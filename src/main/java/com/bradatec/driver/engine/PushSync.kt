/*
 * Reads the stored driver session synchronously and, only when one is present, asks Firebase
 * Messaging for the token; saving and uploading happen later in the task's completion callback,
 * after sync has already returned.
 */
package com.bradatec.driver.engine

import android.content.Context

import com.bradatec.driver.MyFirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessaging

import kotlin.jvm.JvmStatic

/**
 * Keeps this device's FCM token in sync with the server.
 *
 * Makes sure the notification channel exists, then, while a driver session is stored,
 * re-reads the current token, stores it locally and sends it to the server.
 * If any of this fails, nothing is sent.
 */
object PushSync {

    @JvmStatic
    fun sync(c: Context) {
        // The application context is kept so the asynchronous callback holds no reference to a
        // caller's Activity.
        val a = c.applicationContext
        // This runs before the session check, so the channel exists even when no driver is logged
        // in.
        MyFirebaseMessagingService.ensureNoticeChannel(a)
        try {
            val prefs = a.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            val session = prefs.getString("67_driver_session", "") ?: ""
            if (session.isEmpty()) return  // not logged in -> nothing to attach a token to
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                val tok = if (t.isSuccessful) t.result else null
                if (tok.isNullOrEmpty()) return@addOnCompleteListener
                prefs.edit().putString("latest_fcm_token", tok).apply()
                MyFirebaseMessagingService.sendTokenToServer(a, tok, true)
            }
        } catch (_: Exception) { /* failures are ignored */ }
    }
}
