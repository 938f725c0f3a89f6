/*
 * Synthesizes short tones in memory and plays them with AudioTrack. online and offline each
 * allocate a float sample buffer, mix several decaying notes into it with note, then pass it to
 * play. play converts the mix to 16-bit PCM, plays it in static mode and releases the track after
 * the buffer's length.
 */
package com.bradatec.driver.engine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// যোগ/বিচ্ছিন্ন অন্-ডিভাইস টোন।
object Chime {
    private const val RATE = 44100
    private fun note(b: FloatArray, startMs: Int, freq: Double, decay: Double, gain: Double) {
        // Converts the offset in milliseconds to a sample index, for example 110 ms gives
        // 110*44100/1000 = 4851. If the start is past the buffer's end, len is negative and the
        // loop does nothing.
        val start = startMs * RATE / 1000
        // প্রতিটি নোট সর্বোচ্চ প্রায় ১.৪ সেকেন্ড বাজে
        val len = min(61739, b.size - start)
        for (i in 0 until len) {
            val t = i.toDouble() / RATE
            // A linear ramp over about 265 samples (6 ms) stops the note from starting at full
            // amplitude.
            val atk = if (t < 0.006) t / 0.006 else 1.0
            // With decay 4.5, the amplitude halves about every 0.154 s (ln 2 / 4.5).
            val env = atk * exp(-t * decay)
            val p = 2.0 * PI * freq * t
            val wave = sin(p) + 0.38 * sin(2 * p) + 0.16 * sin(3 * p) + 0.07 * sin(p * 4.2)
            // Uses += so that overlapping notes add together.
            b[start + i] += (env * gain * wave).toFloat()
        }
    }

    private fun play(ctx: Context, b: FloatArray) {
        try {
            var peak = 0f; for (i in b.indices) if (abs(b[i]) > peak) peak = abs(b[i])
            // Divides by the peak only when the mix is above 1, then scales the result to 80% of
            // full 16-bit range.
            val norm = max(1f, peak)
            val pcm = ShortArray(b.size) { (b[it] / norm * 0.8f * Short.MAX_VALUE).toInt().toShort() }
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(pcm.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC).build()
            track.write(pcm, 0, pcm.size)
            track.play()
            // Releases the track after the buffer's length plus 300 ms, which is 66150 samples →
            // 1500 + 300 = 1800 ms for online.
            Handler(Looper.getMainLooper()).postDelayed({ try { track.release() } catch (_: Exception) {} }, b.size * 1000L / RATE + 300)
        } catch (_: Exception) {}
    }

    @JvmStatic fun online(ctx: Context) {
        // 1.5 seconds of samples.
        val b = FloatArray(RATE * 3 / 2)
        note(b, 0,   523.25, 4.5, 0.80)   // C5
        note(b, 110, 659.25, 4.5, 0.80)   // E5
        note(b, 220, 783.99, 4.2, 0.80)   // G5
        note(b, 340, 1046.5, 3.2, 1.00)   // C6
        play(ctx, b)
    }

    @JvmStatic fun offline(ctx: Context) {
        // One second of samples.
        val b = FloatArray(RATE)
        note(b, 0,   783.99, 6.0, 0.70)
        note(b, 130, 587.33, 5.5, 0.70)
        note(b, 260, 392.0,  4.5, 0.80)
        play(ctx, b)
    }
}
