/*
 * Turns the catalog and the stored progress into the Songs screen's state: whenever either flow
 * emits, their latest values go through mapSongs, and the result is held as a StateFlow in the
 * view model's scope.
 */
package com.welvino.ui.songs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.welvino.AppContainer
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Songs: the catalog and progress, mapped by [mapSongs]. */
class SongsViewModel(container: AppContainer) : ViewModel() {
    /**
     * Shows Loading until both sources have emitted once; WhileSubscribed(5_000) keeps them
     * collected for five seconds after the last collector leaves.
     */
    internal val ui: StateFlow<SongsUi> =
        combine(container.catalog, container.progress.observeProgress(), ::mapSongs)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SongsUi.Loading)

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SongsViewModel(container) as T
        }
    }
}
