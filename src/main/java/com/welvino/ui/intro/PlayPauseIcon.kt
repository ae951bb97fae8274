package com.welvino.ui.intro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shows a play icon while paused and a pause icon otherwise.
 */
private class PlayPauseIcon(
    private val paused: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // Reading paused.value here recomposes the icon on each toggle; icon and description name the
    // action a tap performs.
    Icon(
      imageVector = if (paused.value) Icons.Filled.PlayArrow else Icons.Filled.Pause,
      contentDescription = if (paused.value) "Resume" else "Pause",
      tint = StagePurple,
    )
  }
}
