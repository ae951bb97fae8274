package com.welvino.domain

/** One step of the lesson guide shown before a piece. */
data class IntroStep(
    /** Instruction text for this step. */
    val text: String,
    /** Notes to show on the reference keyboard for this step. */
    val keys: List<IntroKeyCue> = emptyList(),
    /** If set, draw this hand gliding down to rest on [anchor]. */
    val hand: Hand? = null,
    /** Finger number for [hand] (1 thumb … 5 pinky). */
    val finger: Int? = null,
    /** MIDI note of the key the hand anchors on. */
    val anchor: Int? = null,
    /** Caption shown above the anchored hand. */
    val label: String? = null,
    /** Key to point an arrow at. */
    val arrowMidi: Int? = null,
    /**
     * Play a preview of the piece's opening instead of showing keys; the step's length follows
     * the demo span.
     */
    val demo: Boolean = false,
)
