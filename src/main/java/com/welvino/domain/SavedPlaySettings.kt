package com.welvino.domain

/**
 * The play settings the player has chosen, remembered across sessions.
 * A null field means "not chosen yet". [seenIntros] records which intros the
 * player has already been shown.
 */
data class SavedPlaySettings(
    val hand: HandFilter? = null,
    val mode: PlayMode? = null,
    val input: InputMode? = null,
    val tempo: Int? = null,
    val view: ScoreView? = null,
    val noteLabels: Boolean = true,
    val showIntros: Boolean = true,
    val spokenNarration: Boolean = false,
    val seenIntros: Set<String> = emptySet(),
)
