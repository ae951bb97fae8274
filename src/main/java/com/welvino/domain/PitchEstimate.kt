package com.welvino.domain

/** 单帧基频估计结果。 */
data class PitchEstimate(
    val frequencyHz: Double,
    val midiNote: Int,
    /** 与 [midiNote] 的偏差，单位音分。 */
    val cents: Double,
    /** 估计的置信度。 */
    val confidence: Double,
)
