package com.welvino.domain

/** The player's performance against the piece. */
data class ScoreResult(
    val accuracy: Float,
    val stars: Int,
    val correct: Int,
    val wrong: Int,
    val expected: Int,
)
