package com.welvino.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Detaches [observer] from the owner's lifecycle when the effect leaves composition. */
class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, so the observer never outlives
     * it.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
