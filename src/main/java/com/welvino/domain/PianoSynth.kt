package com.welvino.domain

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Synthesizes a short piano tone into a 16-bit mono buffer (44.1kHz by default).
 * Additive harmonic sine partials with exponential decay and an inharmonicity stretch
 * (higher notes decay faster), plus a short noise burst at the attack; normalized to peak.
 */
fun synthesizePiano(midi: Int, sampleRate: Int = 44100, durationSec: Double = 1.65): ShortArray {
    val freq = midiToFrequency(midi)
    // At least one sample, so both buffers are non-empty even for a zero duration.
    val n = (sampleRate * durationSec).toInt().coerceAtLeast(1)
    val out = DoubleArray(n)
    val amps = doubleArrayOf(1.0, 0.52, 0.27, 0.14, 0.07, 0.035)
    val inharmonicity = 0.00018
    // Decay speeds up by 0.03 per semitone above 55; MIDI 67 gives 2.51, and anything at or below
    // 55 stays at 2.15.
    val baseRate = 2.15 + (midi - 55).coerceAtLeast(0) * 0.03
    // Peak starts slightly above zero, so the normalisation division never divides by zero on
    // silent output.
    var peak = 1e-6
    var noiseSeed = midi * 17 + 3
    for (i in 0 until n) {
        val t = i.toDouble() / sampleRate
        // The attack ramp reaches about 63% after 1/120 s (≈8.3 ms) instead of starting at full
        // level.
        val env = 1.0 - exp(-120.0 * t)
        var s = 0.0
        for (h in amps.indices) {
            val hn = h + 1.0
            // Upper partials run slightly sharp; the 6th partial is stretched by 1 + 0.00018 × 36
            // = 1.00648.
            val stretch = 1.0 + inharmonicity * hn * hn
            s += amps[h] * exp(-baseRate * (1.0 + h * 0.55) * t) *
                sin(2.0 * PI * freq * hn * stretch * t)
        }
        s *= env
        if (t < 0.012) {
            // Linear congruential generator for the attack noise.
            noiseSeed = (noiseSeed * 1103515245 + 12345)
            // Int arithmetic wraps on overflow; bits 16–30 give 0..32767, mapped to [-0.5, 0.5).
            val n01 = (((noiseSeed ushr 16) and 0x7fff) / 32768.0) - 0.5
            s += n01 * (1.0 - t / 0.012) * 0.18
        }
        out[i] = s
        val a = abs(s); if (a > peak) peak = a
    }
    // Scales the loudest sample to 30000, leaving headroom below 32767.
    val norm = 30000.0 / peak
    val shorts = ShortArray(n)
    for (i in 0 until n) shorts[i] = (out[i] * norm).toInt().coerceIn(-32767, 32767).toShort()
    return shorts
}

/** Metronome: "叮" chime (≈380ms). */
fun synthesizeChime(sampleRate: Int): ShortArray {
    val n = (sampleRate * 0.38).toInt().coerceAtLeast(1)
    val out = ShortArray(n)
    for (i in 0 until n) {
        val t = i.toDouble() / sampleRate
        // Fast rise at 48/s, slow decay at 3.4/s.
        val env = Math.exp(-3.4 * t) * (1.0 - Math.exp(-48.0 * t))
        val v = Math.sin(2.0 * PI * 880.0 * t) * 0.55 +
            Math.sin(2.0 * PI * 1318.0 * t) * 0.32 +
            Math.sin(2.0 * PI * 1760.0 * t) * 0.10
        out[i] = (v * env * 12000.0).toInt().coerceIn(-32767, 32767).toShort()
    }
    return out
}

/** Count-in: short "啵" pop (≈140ms). */
fun synthesizePop(sampleRate: Int): ShortArray {
    val n = (sampleRate * 0.14).toInt().coerceAtLeast(1)
    val out = ShortArray(n)
    for (i in 0 until n) {
        val t = i.toDouble() / sampleRate
        // Pitch sweeps linearly from 380 Hz to 1480 Hz over the 140 ms.
        val f = 380.0 + (t / 0.14) * 1100.0
        val env = Math.exp(-16.0 * t)
        out[i] = (Math.sin(2.0 * PI * f * t) * env * 14000.0).toInt().coerceIn(-32767, 32767).toShort()
    }
    return out
}

/** Metronome: short tick (≈40ms), accented vs normal. */
fun synthesizeClick(sampleRate: Int, accent: Boolean): ShortArray {
    val n = (sampleRate * 0.04).toInt().coerceAtLeast(1)
    val out = ShortArray(n)
    val freq = if (accent) 1680.0 else 1120.0
    val decay = if (accent) 60.0 else 80.0
    for (i in 0 until n) {
        val t = i.toDouble() / sampleRate
        val env = Math.exp(-decay * t)
        val v = Math.sin(2.0 * PI * freq * t) * env
        out[i] = (v * 20000.0).toInt().coerceIn(-32767, 32767).toShort()
    }
    return out
}
