/*
 * Factory that ignores the requested class and constructs a PlayViewModel from its stored
 * arguments.
 */
package com.welvino.ui.play

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.welvino.AppContainer

/** Builds a [PlayViewModel] from the navigation arguments. */
internal class PlayViewModelFactory(
    private val container: AppContainer,
    private val kind: String,
    private val id: String,
    private val variant: String,
    private val replayIntro: Boolean,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast to T is unchecked, so it only holds when T is PlayViewModel or a supertype.
        return PlayViewModel(container, kind, id, variant, replayIntro) as T
    }
}
