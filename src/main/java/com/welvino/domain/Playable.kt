/*
 * Bundles what one playable piece carries: display text, tempo and meter, its mode, hand and view,
 * notes, intro steps, and an optional next item.
 */
package com.welvino.domain

data class Playable(
    val progressId: String,
    val kind: String,
    val title: String,
    val subtitle: String,
    val coach: String,
    val bpm: Int,
    val beatsPerMeasure: Int,
    val mode: PlayMode,
    val hand: HandFilter,
    val view: ScoreView,
    val notes: List<PlayNote>,
    val intro: List<IntroStep>,
    val nextTitle: String?,
    val nextRoute: String?,
)
