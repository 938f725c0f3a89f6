/*
 * Follows the app's launch the way a device would. It opens the launcher activity, then opens each
 * activity the current one starts inside this package, until a screen starts none. It then saves
 * that last screen as a PNG and prints its visible texts.
 */
package com.bradatec.driver

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (start.sh): the launcher activity started as Android starts it, against the
 * stand-in server, following each screen it hands on to. Writes target/start.png and prints the
 * texts on screen. -Dapp.permissions=granted starts as after the permissions were given.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        StubServer.reset()
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("app.permissions") == "granted") TestKit.grantAll(app)
        // Falls back to NativeHomeActivity when the package resolves no launch intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, NativeHomeActivity::class.java.name)
        var act: Activity = open(launch)
        while (true) {
            TestKit.idle()
            val next = shadowOf(act).nextStartedActivity ?: break
            // An activity in another package, such as a camera or settings screen, ends the chain.
            if (next.component?.packageName != app.packageName) break
            act = open(next)
        }
        // The condition never holds, so this only lets the last screen run for 1.5 s before it is
        // drawn.
        TestKit.waitUntil(1500) { false }
        val v = act.window.decorView
        // At least 1×1, because a bitmap can't have a zero size when the view hasn't been laid
        // out.
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // Written to build.dir, or to "target" when that property is missing.
        val png = File(System.getProperty("build.dir") ?: "target", "start.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + act.javaClass.name)
        TestKit.texts(act).filter { it.isNotBlank() }.forEach { println("  " + it) }
        println("Screenshot: " + png.absolutePath)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(i: Intent): Activity =
        Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
}
