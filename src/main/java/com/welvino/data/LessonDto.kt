/*
 * Holds one lesson's serialized settings (tempo, meter, mode, hand, view), its notes and optional
 * intro steps.
 */
package com.welvino.data

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; every other property takes its default when absent.
 */
@Serializable
data class LessonDto(
    val id: String,
    val title: String = "",
    val coach: String = "",
    val bpm: Int = 80,
    val beatsPerMeasure: Int = 4,
    val mode: String = "wait",
    val hand: String = "both",
    val view: String = "falling",
    val notes: List<NoteDto> = emptyList(),
    val intro: List<IntroStepDto>? = null,
)
