package com.welvino.domain

/** The two colours of an intro key cue. */
enum class IntroColor { YELLOW, CYAN }
