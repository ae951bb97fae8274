/*
 * Holds the course screen's state by combining the shared catalog with the progress stream through
 * mapCourse. The result lives in viewModelScope and starts as Loading.
 */
package com.welvino.ui.course

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.welvino.AppContainer
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Course: the catalog and progress, mapped by [mapCourse]. */
class CourseViewModel(container: AppContainer) : ViewModel() {
    /**
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a brief stop such as rotation does not restart it.
     */
    internal val ui: StateFlow<CourseUi> =
        combine(container.catalog, container.progress.observeProgress(), ::mapCourse)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CourseUi.Loading)

    companion object {
        // Supplies the container, which a no-argument default factory could not pass.
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CourseViewModel(container) as T
        }
    }
}
