package com.welvino.domain

/** How the user wants to play the current arrangement. */
enum class InputMode {
    /** Digital keyboard on screen. */
    TOUCH,

    /** External MIDI keyboard. */
    MIDI,

    /** Acoustic piano via microphone. */
    MIC,
}
