package com.bradatec.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.bradatec.driver.screens.NoticesActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Push messages: a notice is stored for NoticesActivity, shown as a notification and sent to the
 * home screen as the NOTICE broadcast. Keeps the server's copy of this device's push token.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        getSharedPreferences("CapacitorStorage", MODE_PRIVATE).edit().putString("latest_fcm_token", token).apply()
        sendTokenToServer(this, token, false)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        val text = d["message"] ?: d["body"]
        if (text.isNullOrEmpty()) return
        val title = d["title"] ?: getString(R.string.app_name)
        val prefs = getSharedPreferences("NativeNotices", MODE_PRIVATE)
        val list = try { JSONArray(prefs.getString("list", "[]")) } catch (e: Exception) { JSONArray() }
        list.put(JSONObject().put("title", title).put("message", text).put("time", System.currentTimeMillis()))
        prefs.edit().putString("list", list.toString()).putBoolean("unread", true).apply()

        ensureNoticeChannel(this)
        val open = PendingIntent.getActivity(this, 0, Intent(this, NoticesActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(this, NOTICE_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(open).build()
        try { getSystemService(NotificationManager::class.java).notify(NOTICE_ID + list.length(), n) } catch (_: Exception) {}
        sendBroadcast(Intent("com.bradatec.driver.NOTICE").setPackage(packageName)
            .putExtra("title", title).putExtra("message", text))
    }

    companion object {
        const val NOTICE_CHANNEL = "driver_notices"
        private const val NOTICE_ID = 5100

        @JvmStatic
        fun ensureNoticeChannel(c: Context) {
            if (Build.VERSION.SDK_INT < 26) return
            c.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(NOTICE_CHANNEL, "Notices", NotificationManager.IMPORTANCE_HIGH))
        }

        /** Sends the token with the stored driver's id and session; [force] sends an unchanged one too. */
        @JvmStatic
        fun sendTokenToServer(c: Context, token: String, force: Boolean) {
            val a = c.applicationContext
            val sp = a.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            val driverId = try { JSONObject(sp.getString("67_driver_session", "") ?: "").optString("driverId") } catch (e: Exception) { "" }
            if (driverId.isEmpty() || (!force && token == sp.getString("sent_fcm_token", ""))) return
            Thread {
                try {
                    val conn = URL("https://app.ridehub.example/api/driver/fcm-token").openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"; conn.connectTimeout = 8000; conn.readTimeout = 8000
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    NativeAuth.apply(conn, a)
                    conn.doOutput = true
                    val body = JSONObject().put("driverId", driverId).put("sessionId", NativeAuth.sessionId(a)).put("token", token)
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    if (conn.responseCode in 200..299) sp.edit().putString("sent_fcm_token", token).apply()
                    conn.disconnect()
                } catch (_: Exception) { /* sent again on the next sync */ }
            }.start()
        }
    }
}
