package com.welvino.domain

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * YIN fundamental-frequency detector.
 *
 * It operates on a short PCM window and returns a [PitchEstimate] (frequency + nearest
 * MIDI note + cents deviation + a confidence in [0,1]), or null when the window is too
 * quiet or ambiguous to call.
 *
 * Math only — no Android imports.
 */
class YinPitchDetector(
    private val sampleRate: Int,
    /** YIN absolute threshold on the cumulative-mean-normalized difference (lower = stricter). */
    private val threshold: Double = 0.15,
    /** Lowest frequency searched (default A1). */
    private val minFrequencyHz: Double = 55.0,
    /** Highest frequency searched. */
    private val maxFrequencyHz: Double = 1400.0,
) {

    /**
     * @param samples mono PCM, length should cover at least 2× the lowest period.
     * @return the best pitch estimate, or null if no period is confidently found.
     */
    fun detect(samples: FloatArray): PitchEstimate? {
        // Capping at half minus 2 keeps samples[i + tau] inside the array, since i stays below
        // half. At 44100 Hz, 55 Hz needs lag 801, so about 1606 samples.
        val maxTau = (sampleRate / minFrequencyHz).toInt().coerceAtMost(samples.size / 2 - 2)
        // At 44100 Hz, 1400 Hz gives lag 31. The floor of 2 keeps very low sample rates from
        // searching lags 0 and 1.
        val minTau = (sampleRate / maxFrequencyHz).toInt().coerceAtLeast(2)
        if (maxTau <= minTau || samples.size / 2 < 8 || sampleRate <= 0) return null

        // Window mean, subtracted from both terms of the difference.
        var dc = 0.0
        for (s in samples) dc += s
        dc /= samples.size

        // 1. Difference function d(tau).
        val half = samples.size / 2
        val d = DoubleArray(maxTau + 1)
        for (tau in 1..maxTau) {
            var sum = 0.0
            for (i in 0 until half) {
                val delta = (samples[i] - dc) - (samples[i + tau] - dc)
                sum += delta * delta
            }
            d[tau] = sum
        }

        // 2. Cumulative-mean-normalized difference d'(tau).
        val cmnd = DoubleArray(maxTau + 1)
        cmnd[0] = 1.0
        var running = 0.0
        for (tau in 1..maxTau) {
            running += d[tau]
            // A zero running sum means silence so far; 1.0 keeps silence above the threshold.
            cmnd[tau] = if (running == 0.0) 1.0 else d[tau] * tau / running
        }

        // 3. Absolute threshold: first dip below the threshold. Then march to the local
        //    minimum of that dip and refine with parabolic interpolation.
        var tauEstimate = -1
        var tau = minTau
        while (tau <= maxTau) {
            if (cmnd[tau] < threshold) {
                // Walk down to the bottom of the dip rather than stopping at the first lag under
                // the threshold.
                while (tau + 1 <= maxTau && cmnd[tau + 1] < cmnd[tau]) tau++
                tauEstimate = tau
                break
            }
            tau++
        }
        if (tauEstimate < 0) return null

        val betterTau = parabolic(cmnd, tauEstimate)
        if (betterTau <= 0) return null
        val freq = sampleRate / betterTau
        // The parabolic shift can push the frequency just outside the searched range.
        if (freq < minFrequencyHz || freq > maxFrequencyHz) return null

        val midiFloat = frequencyToMidiFloat(freq)
        val nearest = midiFloat.roundToInt()
        val cents = (midiFloat - nearest) * 100.0
        // Confidence from the dip depth: a deep dip (low d') → close to 1.
        val confidence = (1.0 - cmnd[tauEstimate]).coerceIn(0.0, 1.0)
        if (confidence <= 0.0) return null

        return PitchEstimate(frequencyHz = freq, midiNote = nearest, cents = cents, confidence = confidence)
    }

    /** Parabolic interpolation around the chosen lag for sub-sample precision. */
    private fun parabolic(d: DoubleArray, tau: Int): Double {
        // Edge lags lack a neighbour on one side, so they stay as whole lags.
        if (tau <= 0 || tau >= d.lastIndex) return tau.toDouble()
        val s0 = d[tau - 1]; val s1 = d[tau]; val s2 = d[tau + 1]
        val denom = 2.0 * s1 - s2 - s0
        if (abs(denom) < 1e-12) return tau.toDouble()
        return tau + (s2 - s0) / (2.0 * denom)
    }
}
