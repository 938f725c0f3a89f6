/*
 * Prepares photos for face matching. It makes cache files, builds a camera intent that writes into
 * such a file through the app's FileProvider, and copies picked content into a file. It also turns
 * a file into a JPEG data-URL that FaceEngine.match can load, and decodes such a data-URL back
 * into a Bitmap. Failures return null instead of throwing.
 */
package com.bradatec.driver.verify

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/** Photo temp files + on-device compression into JPEG data-URLs for the face engine. */
object Photos {
    /** A new empty file in the cache; every call gets its own. */
    fun tempFile(c: Context): File = File.createTempFile("photo_", ".jpg", c.cacheDir)

    /**
     * getUriForFile throws unless a provider with the authority packageName + ".fileprovider"
     * covers the cache directory.
     */
    fun uriFor(c: Context, f: File): Uri =
        FileProvider.getUriForFile(c, c.packageName + ".fileprovider", f)

    /** The camera app's request to write its photo into [f]. */
    fun captureIntent(c: Context, f: File): Intent =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uriFor(c, f))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** Copy the content behind uri into a temp File. */
    fun copyFrom(c: Context, uri: Uri): File? {
        return try {
            val out = tempFile(c)
            // A null stream from openInputStream makes the function return null.
            c.contentResolver.openInputStream(uri)?.use { ins ->
                out.outputStream().use { ins.copyTo(it) }
            } ?: return null
            out
        } catch (e: Exception) { null }
    }

    /**
     * File → downscaled JPEG base64 data-URL (EXIF orientation honoured).
     */
    fun toDataUrl(f: File, maxSide: Int = 960): String? {
        return try {
            // This first decode reads only the dimensions, into opts.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, opts)
            var sample = 1
            // The sample size doubles until both sides are at most twice maxSide. For example,
            // 4000x3000 with maxSide 960 ends at sample 4, giving about 1000x750.
            while (opts.outWidth / sample > maxSide * 2 || opts.outHeight / sample > maxSide * 2) sample *= 2
            val bmp = BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return null
            // Honour EXIF orientation
            var deg = 0
            // A missing tag reads as 1, and flips or unknown values, like EXIF read errors, leave
            // deg at 0.
            try {
                when (ExifInterface(f.path)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> deg = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> deg = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> deg = 270
                }
            } catch (_: Exception) {}
            // Never above 1, so images are only shrunk. Continuing the example, 960/1000 = 0.96
            // turns 1000x750 into 960x720.
            val scale = minOf(1f, maxSide.toFloat() / maxOf(bmp.width, bmp.height))
            val m = Matrix().apply {
                if (deg != 0) postRotate(deg.toFloat())
                if (scale < 1f) postScale(scale, scale)
            }
            // A new bitmap is made only when rotating or scaling; otherwise the decoded bitmap is
            // compressed as is.
            val out = if (deg != 0 || scale < 1f)
                Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true) else bmp
            val baos = ByteArrayOutputStream()
            // JPEG quality is 85, and NO_WRAP keeps the base64 text free of line breaks inside the
            // data-URL.
            out.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) { null }
    }

    /** data-URL → Bitmap. */
    fun bitmapOf(dataUrl: String): Bitmap? {
        return try {
            // This keeps the text after the first comma, or the whole string if there is none.
            // Invalid base64 throws and returns null, and undecodable bytes make decodeByteArray
            // return null.
            val b64 = dataUrl.substringAfter(",")
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) { null }
    }
}
