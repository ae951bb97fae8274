package com.welvino.domain

/** One arrangement ("set") played by the engine. */
data class Arrangement(
    val id: String,
    val label: String,
    val bpm: Int,
    val beatsPerMeasure: Int,
    val mode: PlayMode,
    val hand: HandFilter,
    val notes: List<PlayNote>,
    /** Optional intro steps. */
    val intro: List<IntroStep>? = null,
)
