/*
 * Plays piano notes and short UI cues by mixing prerendered 16-bit mono waveforms on one audio
 * thread. Each note's full waveform is synthesized once and cached. A Voice tracks its play
 * position, and the lock guards the voice list plus the single click slot and the single fx slot.
 * prewarm must be called, because it is the only path that starts the mixer. The mixer then sums
 * 256-frame blocks, applies release fades, clamps the result and writes it to a streaming
 * AudioTrack. Callers only change shared state under the lock, and synthesis always happens
 * outside it.
 */
package com.welvino.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import com.welvino.domain.KeyboardLayout
import com.welvino.domain.synthesizeChime
import com.welvino.domain.synthesizeClick
import com.welvino.domain.synthesizePiano
import com.welvino.domain.synthesizePop
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Low-latency piano synth. Rendered voices + UI cues are mixed by
 * one priority AudioTrack. The mix thread never blocks on synthesis,
 * and it clears already-rendered voices the moment sound is disabled.
 */
class PianoEngine(
    private val sampleRate: Int = 44100,
    private val soundEnabled: () -> Boolean
) {
    /**
     * pos indexes into data; releaseAt holds the pos at note-off, or -1 while the note is held.
     */
    private class Voice(val midi: Int, val data: ShortArray, val gain: Float, var pos: Int = 0, var releaseAt: Int = -1)

    /**
     * computeIfAbsent is atomic, so a note requested by prewarm and noteOn together is rendered
     * only once.
     */
    private val cache = ConcurrentHashMap<Int, ShortArray>()
    private val lock = Object()
    private val voices = ArrayList<Voice>()
    /** Notes let go since their last noteOn, so a note still rendering is released on arrival. */
    private val letGo = HashSet<Int>()
    /**
     * Only one click plays at a time; clickPos equal to click.size means silence.
     */
    private var click = ShortArray(0); private var clickPos = 0
    private var fx = ShortArray(0)   // chime / pop cue
    private var fxPos = 0
    @Volatile private var running = false
    private var track: AudioTrack? = null

    fun prewarm() {
        // Render notes nearest middle C first
        thread(name = "welvino-prewarm") {
            // Notes 36..84 are ordered by distance from 60 with a stable sort, so rendering goes
            // 60, 59, 61, 58, 62 and so on.
            for (midi in (KeyboardLayout.LOW..KeyboardLayout.HIGH).sortedBy { abs(it - 60) }) {
                cache.computeIfAbsent(midi) { synthesizePiano(it, sampleRate) }
            }
        }
        // The mixer starts at once and does not wait for prewarming.
        startMixer()
    }

    fun noteOn(midi: Int, velocity: Float = 0.9f) {
        if (!soundEnabled()) return
        val cached = cache[midi]
        if (cached == null) {
            // An uncached note is rendered on its own thread, so the caller never blocks, and the
            // note sounds only once synthesis ends, released at once if its key was let go by then.
            synchronized(lock) { letGo -= midi }
            thread(name = "welvino-note") {
                val wave = cache.computeIfAbsent(midi) { synthesizePiano(it, sampleRate) }
                addVoice(midi, wave, velocity)
                synchronized(lock) { if (midi in letGo) noteOff(midi) }
            }
            return
        }
        addVoice(midi, cached, velocity)
    }

    fun noteOff(midi: Int) = synchronized(lock) {
        letGo += midi
        // The releaseAt check keeps the first release point when noteOff is repeated.
        for (v in voices) if (v.midi == midi && v.releaseAt < 0) v.releaseAt = v.pos
    }
    fun playClick(accent: Boolean) {
        if (!soundEnabled()) return
        // Synthesis runs before taking the lock, so the mixer is never held up by it.
        val wave = synthesizeClick(sampleRate, accent)
        synchronized(lock) { click = wave; clickPos = 0 }
    }

    /** Plays the chime cue. */
    fun playChime() {
        playFx(synthesizeChime(sampleRate))
    }

    /** Plays the pop cue. */
    fun playPop() {
        playFx(synthesizePop(sampleRate))
    }

    private fun playFx(wave: ShortArray) {
        if (!soundEnabled()) return
        synchronized(lock) { fx = wave; fxPos = 0 }
    }

    /**
     * Moving positions to the buffer ends silences cues without reallocating them.
     */
    fun stopAll() = synchronized(lock) { voices.clear(); clickPos = click.size; fxPos = fx.size }

    private fun addVoice(midi: Int, data: ShortArray, velocity: Float) {
        // Velocity 0.9 gives 0.22 + 0.18 = 0.40; velocity 0 gives 0.22; any velocity of 1 or above
        // gives 0.42.
        val gain = (0.22f + velocity.coerceIn(0f, 1f) * 0.2f).coerceIn(0.18f, 0.42f)
        synchronized(lock) {
            // Retriggering a note replaces its voice, so each MIDI number has at most one voice.
            voices.removeAll { it.midi == midi }
            voices.add(Voice(midi, data, gain))
        }
    }

    private fun startMixer() {
        // This guard keeps a second prewarm from creating a second track.
        if (running) return
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) { Log.e(TAG, "AudioTrack min buffer unavailable"); return }
        val period = 256   // frames written per loop (~5.8 ms at 44.1 kHz)
        // 256 frames × 2 bytes × 4 = 2048 bytes, or the device minimum if that is larger.
        val bufBytes = maxOf(minBuf, period * 2 * 4)
        try {
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(bufBytes).build()
            if (t.state != AudioTrack.STATE_INITIALIZED) {
                t.release(); Log.e(TAG, "AudioTrack failed to initialize"); return
            }
            t.play(); track = t; running = true
            thread(name = "welvino-mix", priority = Thread.MAX_PRIORITY) {
                try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO) } catch (_: Throwable) {}
                val out = ShortArray(period); val mixArr = IntArray(period)
                // At 44100 Hz this gives 7056 samples, so a released note fades over about 160 ms.
                val relSamples = (sampleRate * 0.16f).toInt().coerceAtLeast(1)
                while (running) {
                    // When sound is off, pending audio is discarded every pass, but silent blocks
                    // keep being written so the track stays fed.
                    if (!soundEnabled()) synchronized(lock) { voices.clear(); clickPos = click.size; fxPos = fx.size }
                    java.util.Arrays.fill(mixArr, 0)
                    synchronized(lock) {
                        val it = voices.iterator()
                        while (it.hasNext()) {
                            val v = it.next(); var done = false
                            for (i in 0 until period) {
                                if (v.pos >= v.data.size) { done = true; break }
                                var g = v.gain
                                if (v.releaseAt >= 0) {
                                    // Linear fade-out after note off
                                    val rel = v.pos - v.releaseAt
                                    if (rel >= relSamples) { done = true; break }
                                    // Halfway through the fade, at rel = 3528, the voice plays at
                                    // half its gain.
                                    if (rel >= 0) g *= 1f - rel.toFloat() / relSamples
                                }
                                // Summing into Int lets overlapping voices exceed the 16-bit range
                                // until the clamp below.
                                mixArr[i] = mixArr[i] + (v.data[v.pos] * g).toInt()
                                v.pos++
                            }
                            if (done) it.remove()
                        }
                        var i = 0
                        // Click and fx are mixed at fixed gains of 0.55 and 0.7.
                        while (i < period && clickPos < click.size) { mixArr[i] += (click[clickPos] * 0.55f).toInt(); clickPos++; i++ }
                        var j = 0
                        while (j < period && fxPos < fx.size) { mixArr[j] += (fx[fxPos] * 0.7f).toInt(); fxPos++; j++ }
                    }
                    for (k in 0 until period) out[k] = mixArr[k].coerceIn(-32767, 32767).toShort()
                    // The blocking write paces this loop to the device's playback rate.
                    val written = t.write(out, 0, period)
                    if (written < 0) { Log.e(TAG, "AudioTrack write failed: $written"); break }
                }
                // The track is released only by the thread that owns it, and the track field is
                // cleared only if it still refers to that track.
                running = false; try { t.stop() } catch (_: Throwable) {}; t.release()
                if (track === t) track = null
            }
        } catch (tr: Throwable) {
            // Resetting running lets a later prewarm retry.
            Log.e(TAG, "AudioTrack init failed", tr); running = false
        }
    }

    private companion object {
        const val TAG = "WelviNo"
    }
}
