/*
 * Describes one serializable arrangement; absent fields decode to the defaults shown.
 */
package com.welvino.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; missing intro stays null, missing notes become empty.
 */
@Serializable
data class ArrangementDto(
    val id: String,
    val label: String = "",
    val bpm: Int = 80,
    val beatsPerMeasure: Int = 4,
    val mode: String = "wait",
    val hand: String = "both",
    val notes: List<NoteDto> = emptyList(),
    val intro: List<IntroStepDto>? = null,
)
