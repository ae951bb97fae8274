/*
 * A note's MIDI number, start and length in beats, hand, and optional finger.
 */
package com.welvino.domain

data class PlayNote(val midi: Int, val startBeat: Double, val durationBeats: Double, val hand: Hand, val finger: Int? = null)
