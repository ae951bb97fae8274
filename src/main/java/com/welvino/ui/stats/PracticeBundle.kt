package com.welvino.ui.stats

import com.welvino.data.db.DayTotal
import com.welvino.data.db.PracticeSessionEntity
import java.time.LocalDate

/**
 * Today's sessions, this week's per-day totals, the whole-history total,
 * the most recent sessions and the day they belong to, kept together.
 */
internal data class PracticeBundle(
    val today: List<PracticeSessionEntity>,
    val week: List<DayTotal>,
    val totalSeconds: Long,
    val recent: List<PracticeSessionEntity>,
    val day: LocalDate,
)
