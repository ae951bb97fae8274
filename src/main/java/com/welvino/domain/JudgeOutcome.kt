package com.welvino.domain

/**
 * Result of judging one key press; `when` over it is exhaustive.
 */
sealed interface JudgeOutcome {
    /** A press matched the expected note at [index]. */
    data class Hit(val index: Int) : JudgeOutcome
    /** The press was not judged. */
    data object Ignored : JudgeOutcome
    /** A press of [midi] that didn't match — counted as a miss. */
    data class Miss(val midi: Int) : JudgeOutcome
}
