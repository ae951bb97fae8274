package com.welvino.ui.stats

/** One day of the week strip. */
internal data class WeekDay(
    val label: String,
    val practiced: Boolean,
    val today: Boolean,
)
