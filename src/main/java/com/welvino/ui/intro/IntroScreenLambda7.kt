package com.welvino.ui.intro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Hands the captured arguments, the composer and the changed flags on to restartTopicButton.
 */
class IntroScreenLambda7(
    val topicButtonGradientStart: Color,
    val topicButtonGradientEnd: Color,
    val text: String,
    val selected: Boolean,
    val itemWidth: Dp,
    val onClick: (() -> Unit)?,
    val content: @Composable () -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer?, Int?, Unit> {
  /**
   * Captured changed and defaults are passed before the composer and p2, so this order must stay
   * aligned with restartTopicButton's parameters.
   */
  override fun invoke(p1: Composer?, p2: Int?) {
    restartTopicButton(
        topicButtonGradientStart,
        topicButtonGradientEnd,
        text,
        selected,
        itemWidth,
        onClick,
        content,
        changed,
        defaults,
        p1,
        p2
    )
  }
}
