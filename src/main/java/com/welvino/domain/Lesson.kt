/*
 * Holds one lesson's playback settings and notes; intro stays null unless one is given.
 */
package com.welvino.domain

/**
 * Holds a lesson's settings, notes and optional intro steps.
 */
data class Lesson(
    val id: String,
    val title: String,
    val coach: String,
    val bpm: Int,
    val beatsPerMeasure: Int,
    val mode: PlayMode,
    val hand: HandFilter,
    val view: ScoreView,
    val notes: List<PlayNote>,
    val intro: List<IntroStep>? = null
)
