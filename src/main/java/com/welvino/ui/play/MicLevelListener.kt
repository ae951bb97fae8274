/*
 * Function object forwarding each MicSnapshot to the model's onMicLevel.
 */
package com.welvino.ui.play

import com.welvino.audio.MicSnapshot

private class MicLevelListener(private val model: PlayViewModel) : (MicSnapshot) -> Unit {
    override fun invoke(snapshot: MicSnapshot) {
        model.onMicLevel(snapshot)
    }
}
