package com.welvino.ui.intro

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

/**
 * Stops and shuts down the speech engine when the effect is disposed.
 */
class ShutdownSpeechOnDispose(
    private val engine: TextToSpeech,
) : DisposableEffectResult {
  override fun dispose() {
    // Stop interrupts current speech first; after shutdown this engine cannot be reused.
    engine.stop()
    engine.shutdown()
  }
}
