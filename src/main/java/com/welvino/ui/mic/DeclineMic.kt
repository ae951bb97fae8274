package com.welvino.ui.mic

import com.welvino.WelviNoApp
import com.welvino.domain.InputMode

/**
 * "Not now" on the microphone prompt: the player plays by touch from now on, which also lets
 * the prompt close.
 */
suspend fun declineMicInBackground(app: WelviNoApp) {
    app.container.playSettings.setInput(InputMode.TOUCH)
}
