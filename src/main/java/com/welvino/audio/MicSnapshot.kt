package com.welvino.audio

/** One microphone frame: its level (RMS 0..1) and the note heard in it, if any. */
data class MicSnapshot(
    val rms: Float,
    val midi: Int?,
    val confidence: Double,
)
