/*
 * Generates the ride-offer chime in code. build mixes decaying bell tones into a float buffer,
 * adds wrap-around echoes, scales the result to 16-bit samples, and the result is cached in pcm.
 * start plays that cached clip through one static AudioTrack held in track, and stop releases it.
 * Both are synchronized and start returns early while track is set, so at most one track plays at
 * a time.
 */
package com.bradatec.driver.engine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

/**
 * Notification chime for ride offers. Synthesised once as a PCM clip and looped via
 * MODE_STATIC + setLoopPoints.
 * Plays with alarm usage at the driver's in-app alert volume.
 */
object RideTone {
    private const val RATE = 44100
    private const val LOOP_SEC = 2.4 // length of the looped clip

    private var pcm: ShortArray? = null
    private var track: AudioTrack? = null

    // One bell: additive partials + exponential decay, with a short attack ramp.
    private fun bell(buf: FloatArray, startMs: Int, hz: Double, amp: Double, decay: Double) {
        // This is the start offset in samples, and integer division truncates it: 95 ms gives 95 *
        // 44100 / 1000 = 4189.
        val s0 = startMs * RATE / 1000
        // Each bell rings for at most 1.1 s (48510 samples) and is cut off at the buffer end, so a
        // late bell never writes past the clip.
        val n = minOf(buf.size - s0, (RATE * 1.1).toInt())
        for (i in 0 until n) {
            val t = i.toDouble() / RATE
            // A linear fade-in over the first 4 ms (about 176 samples) keeps the onset from
            // clicking.
            val atk = if (t < 0.004) t / 0.004 else 1.0
            val env = atk * exp(-t * decay)
            val w = 2.0 * Math.PI * hz
            val s = sin(w * t) +
                    0.40 * sin(2.0 * w * t) +
                    0.17 * sin(3.0 * w * t) +
                    0.07 * sin(4.2 * w * t) +
                    0.35 * sin(w * 1.004 * t) // slight detune -> shimmer
            // The sample is added rather than assigned, so overlapping bells mix together.
            buf[s0 + i] += (amp * env * s).toFloat()
        }
    }

    private fun build(): ShortArray {
        // At 44100 Hz, 2.4 s gives a 105840-sample clip.
        val len = (RATE * LOOP_SEC).toInt()
        val dry = FloatArray(len)
        // Four-note rising arpeggio, then a second, higher arpeggio one second later.
        bell(dry, 0, 523.25, 0.85, 5.0)   // C5
        bell(dry, 95, 659.25, 0.85, 5.0)  // E5
        bell(dry, 190, 783.99, 0.90, 4.6) // G5
        bell(dry, 290, 1046.5, 1.00, 3.4) // C6 resolve (longer sustain)
        // second figure, starting on E5
        bell(dry, 1000, 659.25, 0.80, 5.0)
        bell(dry, 1095, 783.99, 0.80, 5.0)
        bell(dry, 1190, 987.77, 0.85, 4.6)
        bell(dry, 1290, 1318.51, 0.95, 3.2)
        bell(dry, 0, 261.63, 0.45, 6.5)   // low body C4
        bell(dry, 1000, 329.63, 0.40, 6.5)// low body E4

        val n = dry.size
        // Echo reverb: two soft repeats at 110 ms and 230 ms, wrapping around the loop.
        val d1 = (RATE * 0.110).toInt(); val d2 = (RATE * 0.230).toInt()
        val loop = FloatArray(n)
        for (i in 0 until n) {
            // Adding n before the modulo keeps the index non-negative. For i = 0, the first echo
            // reads dry[n - 4851], so the end of the clip echoes into its start and the loop seam
            // stays continuous.
            loop[i] = dry[i] + 0.30f * dry[(i - d1 + n) % n] + 0.16f * dry[(i - d2 + n) % n]
        }

        var peak = 0f
        for (v in loop) peak = max(peak, abs(v))
        // Clamping peak to at least 1 keeps the gain finite for a silent buffer, and a quiet mix
        // is never scaled past 0.9 * 32767 per unit.
        peak = max(peak, 1f)
        val gain = (0.9f * Short.MAX_VALUE) / peak // 0.9 headroom so the reverb tail never clips
        return ShortArray(n) { (loop[it] * gain).toInt().toShort() }
    }

    @JvmStatic
    @Synchronized
    fun start(ctx: Context) {
        if (track != null) return // already ringing
        var t: AudioTrack? = null
        try {
            // The clip is synthesised on the first start only and reused after that.
            val data = pcm ?: build().also { pcm = it }
            t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(data.size * 2)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build()
            // In static mode the whole clip is written once before play; the buffer was sized at
            // two bytes per sample to hold exactly this data.
            t.write(data, 0, data.size)
            t.setLoopPoints(0, data.size, -1) // loop the whole clip forever -> gapless
            // In-app alert volume in percent, mapped to 0..1.
            val p = ctx.applicationContext
                .getSharedPreferences("NativeState", Context.MODE_PRIVATE)
            val pct = p.getInt("alertVol", 100)
            // A stored 100 means full track volume and 40 gives 0.4. This scales only this track,
            // on top of the alarm stream volume.
            t.setVolume(pct / 100f)
            t.play()
            // track is set only after play succeeds. Any exception releases the new track and
            // leaves track null, so the next start tries again.
            track = t
        } catch (_: Exception) { try { t?.release() } catch (_: Exception) { }; track = null }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        try { track?.run { stop(); release() } } catch (_: Exception) { }
        // track is cleared even if stop or release throws, so a later start can build a new track.
        track = null
    }
}
