package com.welvino.ui.intro

import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops the sound when the effect is disposed.
 */
class StopSoundOnDispose(
    private val onStopSound: () -> Unit,
) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition or restarts, so sound stops then.
   */
  override fun dispose() {
    onStopSound()
  }
}
