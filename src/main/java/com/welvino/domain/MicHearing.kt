package com.welvino.domain

/*
 * Microphone listening policy.
 *
 * Only the pure decisions live here so they are unit-testable.
 */

/** Permission prompt shown for this app. */
fun micPrompt(
    inputIsMic: Boolean,
    granted: Boolean,
    asked: Boolean,
    canAskAgain: Boolean
): MicPrompt {
    if (!inputIsMic || granted) return MicPrompt.Hidden
    // Settings is chosen only after a request was made and the system refuses to ask again. Before
    // the first request, it always asks.
    return if (!asked || canAskAgain) MicPrompt.Ask else MicPrompt.Settings
}

/** Candidate AudioSource fallback order. */
fun micSourceOrder(): List<MicSourcePreference> =
    listOf(
        MicSourcePreference.MIC,
        MicSourcePreference.VOICE_RECOGNITION,
        MicSourcePreference.UNPROCESSED
    )

/** Candidate capture sample rates, preferred first. */
fun preferredSampleRates(): List<Int> = listOf(48_000, 44_100, 16_000, 22_050)

/** Default input state when the app flow needs one. */
fun defaultInputMode(): InputMode = InputMode.MIC

/** Piano-energy floor, RMS 0..1. */
const val PIANO_MIC_RMS_FLOOR = 0.0035f

/** Whether the signal level is loud enough to count as piano. */
fun hearsPiano(rms: Float): Boolean = rms >= PIANO_MIC_RMS_FLOOR

/** Clipped meter level in 0..1 for the given RMS. */
fun micMeterLevel(rms: Float): Float = (rms / 0.06f).coerceIn(0f, 1f)
