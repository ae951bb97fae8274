/*
 * Deferred call passing one note with its on flag and velocity to handleMidi.
 */
package com.welvino.ui.play

private class MidiNoteAction(
    private val model: PlayViewModel,
    private val midi: Int,
    private val on: Boolean,
    private val velocity: Int,
) {
    fun run() {
        model.handleMidi(midi, on, velocity)
    }
}
