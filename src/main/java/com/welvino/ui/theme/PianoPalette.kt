package com.welvino.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Piano-specific color roles beyond Material's ColorScheme, provided through
 * LocalPianoColors so the keyboard and note views follow the active theme.
 */
data class PianoPalette(
    /** Right-hand notes. */
    val rightHand: Color,
    /** Left-hand notes. */
    val leftHand: Color,
    /** A correctly-hit note. */
    val hit: Color,
    /** A missed note. */
    val miss: Color,
    /** Gold accent. */
    val gold: Color,

    val keyWhite: Color,
    /** White key while pressed. */
    val keyWhiteDown: Color,
    val keyBlack: Color,
    /** Black key while pressed. */
    val keyBlackDown: Color,
    /** Background behind the keys. */
    val bed: Color,
    /** Staff lines and text. */
    val staff: Color,
)
