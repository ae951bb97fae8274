package com.welvino.domain

/** A single cued key. [midi] pitch; [showName] toggles showing the note name. */
data class IntroKeyCue(
    val midi: Int,
    val color: IntroColor = IntroColor.YELLOW,
    val atMs: Int = 0,
    val showName: Boolean = false,
)
