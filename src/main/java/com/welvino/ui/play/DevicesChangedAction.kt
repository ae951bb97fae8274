/*
 * Assigns the given names to the model's midiNames, then publishes.
 */
package com.welvino.ui.play

private class DevicesChangedAction(
    private val model: PlayViewModel,
    private val names: List<String>,
) {
    fun run() {
        model.midiNames = names
        model.publish()
    }
}
