/*
 * Builds the Progress screen's state in two stages: practice time for today, the last seven days
 * and all time, plus recent sessions, is first bundled, then combined with the catalog, progress
 * and stats through mapStats. The result is one StateFlow kept in the view model's scope.
 */
package com.welvino.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.welvino.AppContainer
import java.time.LocalDate
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Progress: the catalog, progress, stats and this week's practice, mapped by [mapStats]. */
class StatsViewModel(container: AppContainer) : ViewModel() {
    /**
     * Read once, at construction; both day queries below stay keyed to this date for the view
     * model's life.
     */
    private val day = LocalDate.now()
    private val practice = with(container.progress) {
        // observeSince(day - 6) spans seven days, today included: for epoch day 20000 it starts at
        // 19994. A null total becomes 0L before it reaches the bundle.
        combine(
            observeDay(day.toEpochDay()),
            observeSince(day.toEpochDay() - 6),
            observeTotalSeconds(),
            observeRecent(),
        ) { today, week, total, recent -> PracticeBundle(today, week, total ?: 0L, recent, day) }
    }

    /**
     * Emits Loading until all four sources have emitted once; the five-second grace keeps them
     * collected through short gaps.
     */
    internal val ui: StateFlow<StatsUi> = combine(
        container.catalog,
        container.progress.observeProgress(),
        container.progress.observeStats(),
        practice,
        ::mapStats,
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StatsUi.Loading)

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = StatsViewModel(container) as T
        }
    }
}
