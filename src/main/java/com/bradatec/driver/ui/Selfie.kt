package com.bradatec.driver.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.util.Base64
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

// Loads a profile selfie and rounds it off.
object Selfie {

    // A data: URI is decoded on the spot. An https:// URL is fetched with
    // HttpURLConnection. Anything else gives null.
    //
    // The picture is scaled down before it gets cached.
    @JvmStatic
    fun fetch(c: Context, url: String?): Bitmap? {
        // The literal text "null" is treated the same as no URL.
        if (url.isNullOrEmpty() || url == "null") return null
        return try {
            // The file name comes from the URL's hash, so a cache hit skips the download and the
            // decode.
            val file = File(c.cacheDir, "selfie_${Integer.toHexString(url.hashCode())}.jpg")
            if (file.exists() && file.length() > 0) {
                return BitmapFactory.decodeFile(file.path)
            }

            val bytes: ByteArray = if (url.startsWith("data:")) {
                val b64 = url.substringAfter("base64,")
                Base64.decode(b64, Base64.DEFAULT)
            } else if (url.startsWith("https://")) {
                val con = URL(url).openConnection() as HttpURLConnection
                con.connectTimeout = 8000
                con.readTimeout = 12000
                val b = con.inputStream.use { it.readBytes() }
                con.disconnect()
                b
            } else return null

            // Anything over 6,000,000 bytes is dropped before decoding.
            if (bytes.size > 6_000_000) return null

            // Only read the size at first, then decode with a sample size that
            // brings it down to about 320px.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // The sample stays a power of two. Width 1280 gives sample 4, so 320 px. Width 4000
            // gives sample 8, so 500 px. If the bounds can't be read, the width is not positive
            // and the sample stays 1.
            while (opts.outWidth / (sample * 2) >= 320) sample *= 2

            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null

            // Only one cached selfie is kept; older ones are removed.
            c.cacheDir.listFiles { f -> f.name.startsWith("selfie_") && f.name != file.name }
                ?.forEach { it.delete() }
            // The scaled bitmap is cached, not the original bytes.
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            bmp
        } catch (_: Throwable) { null }
    }

    /** Crops the image to a circle. */
    @JvmStatic
    fun round(v: ImageView) {
        v.scaleType = ImageView.ScaleType.CENTER_CROP
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, o: Outline) {
                // The oval matches the view's size, so it is a circle only when the view is
                // square.
                o.setOval(0, 0, view.width, view.height)
            }
        }
        // Without this, the outline is set but the picture is not clipped to it.
        v.clipToOutline = true
    }
}
