package com.bradatec.driver.engine

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.app.NotificationCompat
import com.bradatec.driver.R
import com.bradatec.driver.ui.Dialogs
import com.bradatec.driver.ui.I18n
import com.bradatec.driver.ui.Ui
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * In-app update: downloads the APK from the update url with its progress shown, hands it to the
 * system installer through a PackageInstaller session and reports the installer's answer.
 * Without the install permission it explains, opens that setting, and [resume] carries on with
 * the waiting update when the driver comes back with it allowed.
 */
object ApkUpdater {
    private const val ACTION = "com.bradatec.driver.UPDATE_STATUS"
    private val main = Handler(Looper.getMainLooper())
    private var waitingUrl: String? = null
    private var waitingFail: (() -> Unit)? = null
    private var screen = WeakReference<Activity>(null)

    @JvmStatic
    fun resume(a: Activity) {
        val url = waitingUrl ?: return
        if (!canInstall(a)) return
        val fail = waitingFail
        waitingUrl = null; waitingFail = null
        start(a, url, fail)
    }

    /** [onFail] runs when the download fails, so a forced prompt can come back. */
    @JvmStatic
    @JvmOverloads
    fun start(a: Activity, url: String, onFail: (() -> Unit)? = null) {
        screen = WeakReference(a)
        if (!canInstall(a)) {
            waitingUrl = url; waitingFail = onFail
            Dialogs.confirm(a, "To update inside the app, allow this app to install updates: turn the switch on in the next screen, then come back.",
                "OK", "Cancel", "Allow updates") {
                a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.packageName)))
            }
            return
        }
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val label = Ui.text(a, "Downloading the new version...", 15, Ui.INK)
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(Ui.text(a, "Updating the app", 18, Ui.INK, true))
            addView(label, Ui.lp(a, 10))
            addView(bar, Ui.lp(a, 10))
        }
        val dialog = Dialogs.custom(a, box, null)
        Thread {
            try {
                val apk = File(a.cacheDir, "update.apk")
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 10000; c.readTimeout = 20000
                if (c.responseCode != 200) throw IllegalStateException("HTTP " + c.responseCode)
                val total = c.contentLengthLong
                c.inputStream.use { input ->
                    apk.outputStream().use { out ->
                        val buf = ByteArray(16384); var done = 0L; var n: Int
                        while (input.read(buf).also { n = it } > 0) {
                            out.write(buf, 0, n); done += n
                            if (total > 0) { val p = (done * 100 / total).toInt(); main.post { bar.progress = p } }
                        }
                    }
                }
                c.disconnect()
                install(a, apk)
                main.post { label.text = I18n.tr("Opening the installer... tap Update.") }
            } catch (e: Exception) {
                main.post {
                    dialog?.dismiss()
                    Dialogs.toast(a, "Download failed. Check the internet and try again.")
                    onFail?.invoke()
                }
            }
        }.start()
    }

    private fun canInstall(c: Context) = Build.VERSION.SDK_INT < 26 || c.packageManager.canRequestPackageInstalls()

    private fun install(c: Context, apk: File) {
        val installer = c.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        cancelled = false
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) {
                if (sessionId != id) return
                installer.unregisterSessionCallback(this)
                finished(c.applicationContext, success)
            }
        }, main)
        installer.openSession(id).use { s ->
            s.openWrite("update.apk", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) }
            val status = PendingIntent.getBroadcast(c, id, Intent(c, Result::class.java).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            s.commit(status.intentSender)
        }
    }

    /** The installer's answers for the session committed by [install]: its confirm screen, or a cancel. */
    class Result : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION") val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                PackageInstaller.STATUS_FAILURE_ABORTED -> { cancelled = true; Dialogs.toast(where(c), "The update was cancelled.") }
            }
        }
    }

    private var cancelled = false

    private fun where(c: Context): Context = screen.get()?.takeIf { !it.isFinishing } ?: c

    /** The session's end: installed, or failed unless the driver cancelled it. */
    private fun finished(c: Context, success: Boolean) {
        if (!success) { if (!cancelled) Dialogs.toast(where(c), "The update could not be installed."); return }
        val nm = c.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(NotificationChannel("app_update", "App updates", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(c, 0, c.packageManager.getLaunchIntentForPackage(c.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(4100, NotificationCompat.Builder(c, "app_update").setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(I18n.tr("App updated")).setContentText(I18n.tr("Tap to open the new version."))
            .setAutoCancel(true).setContentIntent(open).build())
    }
}
