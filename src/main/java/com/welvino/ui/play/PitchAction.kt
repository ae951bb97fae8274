/*
 * Passes one possibly-null pitch event to the model's handlePitch when run.
 */
package com.welvino.ui.play

import com.welvino.domain.PitchEvent

private class PitchAction(
    private val model: PlayViewModel,
    private val event: PitchEvent?,
) {
    fun run() {
        model.handlePitch(event)
    }
}
