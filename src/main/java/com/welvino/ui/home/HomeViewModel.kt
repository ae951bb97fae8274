/*
 * Holds the home screen's state by combining catalog, progress, stats and one day's sessions
 * through mapHome. The day is an epoch-day number in a state flow, and flatMapLatest swaps the day
 * query whenever refreshDay moves it.
 */
package com.welvino.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.welvino.AppContainer
import java.time.LocalDate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn

/** Home: the catalog, progress, stats and today's sessions, mapped by [mapHome]. */
@OptIn(ExperimentalCoroutinesApi::class)
class HomeViewModel(container: AppContainer) : ViewModel() {
    /**
     * Captured at construction. Without refreshDay, a view model alive past midnight would keep
     * querying the previous day.
     */
    private val day = MutableStateFlow(LocalDate.now().toEpochDay())

    /**
     * combine waits until all four sources have emitted once, so the screen stays on Loading until
     * each has a value.
     */
    val ui: StateFlow<HomeUi> = combine(
        container.catalog,
        container.progress.observeProgress(),
        container.progress.observeStats(),
        day.flatMapLatest { container.progress.observeDay(it) },
        ::mapHome,
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUi.Loading)

    /** Re-reads today, so a screen resumed after midnight shows the new day. */
    fun refreshDay() {
        // A state flow ignores an equal value, so calling this on every resume only re-queries
        // when the date has actually changed.
        day.value = LocalDate.now().toEpochDay()
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(container) as T
        }
    }
}
