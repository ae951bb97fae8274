/*
 * Sets the model's micMessage to the given text, then publishes.
 */
package com.welvino.ui.play

private class MicMessageAction(
    private val model: PlayViewModel,
    private val message: String,
) {
    fun run() {
        model.micMessage = message
        model.publish()
    }
}
