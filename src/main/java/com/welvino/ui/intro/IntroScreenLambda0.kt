package com.welvino.ui.intro

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Hands the captured arguments, the composer and the changed flags on to restartIntroScreen.
 */
class IntroScreenLambda0(
    val firstItems: List<TopicItem>,
    val secondItems: List<TopicItem>,
    val selectedIndex: Int,
    val isPaused: Boolean,
    val onBack: (() -> Unit)?,
    val onNext: () -> Unit,
    val onPrevious: () -> Unit,
    val onSkip: (() -> Unit)?,
    val content: @Composable () -> Unit,
    val onFinish: () -> Unit,
    val changed: Int,
) : Function2<Composer?, Int?, Unit> {
  /**
   * Arguments go on in the declared order, with the captured changed value ahead of the composer
   * and the p2 flags, so restartIntroScreen's parameter order must match.
   */
  override fun invoke(p1: Composer?, p2: Int?) {
    restartIntroScreen(
        firstItems,
        secondItems,
        selectedIndex,
        isPaused,
        onBack,
        onNext,
        onPrevious,
        onSkip,
        content,
        onFinish,
        changed,
        p1,
        p2
    )
  }
}
