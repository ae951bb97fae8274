package com.welvino.ui.intro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Shows a play icon while paused and a pause icon otherwise.
 */
@Composable
internal fun PauseButtonContent(isPaused: Boolean) {
    // Icon and description name the action a tap performs.
    Icon(
      imageVector = if (isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
      contentDescription = if (isPaused) "Resume" else "Pause",
      tint = StagePurple,
    )
}

/** The replay-step icon; its button carries the description. */
@Composable
internal fun RepeatButtonContent() {
    Icon(Icons.Filled.Replay, contentDescription = null)
}
