/*
 * Hears an acoustic piano through the microphone. start opens a 16-bit mono AudioRecord, trying the
 * sources of micSourceOrder and the rates of preferredSampleRates in order, and reads it on its own
 * thread: each block slides into a window whose RMS is measured, windows loud enough for a piano
 * go through YIN, and a PitchStreamTracker turns the estimates into attacks and releases. The
 * thread owns the recorder and releases it when stop ends the loop.
 */
package com.welvino.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.welvino.domain.MicSourcePreference
import com.welvino.domain.PitchEvent
import com.welvino.domain.PitchStreamTracker
import com.welvino.domain.YinPitchDetector
import com.welvino.domain.hearsPiano
import com.welvino.domain.micSourceOrder
import com.welvino.domain.preferredSampleRates
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.sqrt

class MicInput(context: Context) {
    private val appContext = context.applicationContext

    /** Cleared to end the current listening thread; each start gets its own. */
    private var session: AtomicBoolean? = null
    private var worker: Thread? = null

    /** The latest caller's callbacks; a second start while running only replaces them. */
    @Volatile private var onPitch: (PitchEvent) -> Unit = {}
    @Volatile private var onMessage: (String) -> Unit = {}
    @Volatile private var onLevel: (MicSnapshot) -> Unit = {}

    /** Starts listening; false when the permission is missing or no recorder opens. */
    @Synchronized
    fun start(
        onPitch: (PitchEvent) -> Unit,
        onMessage: (String) -> Unit,
        onLevel: (MicSnapshot) -> Unit,
    ): Boolean {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) return false
        this.onPitch = onPitch; this.onMessage = onMessage; this.onLevel = onLevel
        if (session?.get() == true) return true
        val (recorder, rate) = open() ?: return false
        try {
            recorder.startRecording()
        } catch (t: Throwable) {
            Log.w(TAG, "Mic start", t); recorder.release(); return false
        }
        val live = AtomicBoolean(true)
        session = live
        worker = thread(name = "welvino-mic") { listen(recorder, rate, live) }
        return true
    }

    /** Ends the listening thread, which releases the recorder. */
    @Synchronized
    fun stop() {
        session?.set(false)
        worker?.join(1_000)
        session = null; worker = null
    }

    private fun open(): Pair<AudioRecord, Int>? {
        for (source in micSourceOrder()) for (rate in preferredSampleRates()) {
            val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) continue
            val recorder = try {
                AudioRecord(audioSource(source), rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, WINDOW * 2))
            } catch (t: Exception) {
                Log.w(TAG, "Mic $source at $rate Hz", t); continue
            }
            if (recorder.state == AudioRecord.STATE_INITIALIZED) return recorder to rate
            recorder.release()
        }
        return null
    }

    private fun audioSource(source: MicSourcePreference): Int = when (source) {
        MicSourcePreference.MIC -> MediaRecorder.AudioSource.MIC
        MicSourcePreference.VOICE_RECOGNITION -> MediaRecorder.AudioSource.VOICE_RECOGNITION
        MicSourcePreference.UNPROCESSED -> MediaRecorder.AudioSource.UNPROCESSED
    }

    private fun listen(recorder: AudioRecord, rate: Int, live: AtomicBoolean) {
        val detector = YinPitchDetector(rate)
        val tracker = PitchStreamTracker()
        val window = FloatArray(WINDOW)
        val block = ShortArray(HOP)
        try {
            while (live.get()) {
                val n = recorder.read(block, 0, HOP)
                if (n < 0) {
                    if (live.get()) onMessage("The microphone stopped working ($n).")
                    break
                }
                if (n == 0) continue
                // Slide the window left by n and append the new block, scaled to -1..1.
                System.arraycopy(window, n, window, 0, WINDOW - n)
                for (i in 0 until n) window[WINDOW - n + i] = block[i] / 32768f
                var sum = 0.0
                for (s in window) sum += s * s
                val rms = sqrt(sum / WINDOW).toFloat()
                val estimate = if (hearsPiano(rms)) detector.detect(window) else null
                if (!live.get()) break
                tracker.onFrame(estimate, rms)?.let { onPitch(it) }
                onLevel(MicSnapshot(rms, estimate?.midiNote, estimate?.confidence ?: 0.0))
            }
        } finally {
            live.set(false)
            try { recorder.stop() } catch (_: Throwable) {}
            recorder.release()
        }
    }

    private companion object {
        const val TAG = "WelviNo"
        /** Samples per analysed window: two periods of the lowest note searched, at 48 kHz. */
        const val WINDOW = 2048
        /** Samples read per frame. */
        const val HOP = 1024
    }
}
