package com.welvino.ui.stats

/** A recent practice entry, ready for display. */
internal data class RecentPractice(
    val title: String,
    /** The stars this session earned. */
    val stars: Int,
    /** When it was played, as shown to the learner. */
    val whenLabel: String,
    /** Finished, or left before the end? */
    val completed: Boolean,
)
