/*
 * Small composables shared by several screens: a centred loading spinner, a centred error message,
 * a three-star rating and a progress ring. Each one takes only plain values and reads its colours
 * from the Material theme. The filled stars are the one exception, taking the gold of
 * LocalPianoColors.
 */
package com.welvino.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welvino.ui.theme.LocalPianoColors

/** A spinner in the middle of the screen while content loads. */
@Composable
fun LoadingPane() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** The reason a screen could not load, in the middle of the screen. */
@Composable
fun ErrorPane(message: String?) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        // A null message falls back to a generic sentence, so callers can pass an optional error
        // straight through.
        Text(
            message ?: "Something went wrong.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/** Three stars, the first [stars] of them filled. */
@Composable
fun StarRow(stars: Int, modifier: Modifier = Modifier) {
    // Merging descendants makes accessibility announce one sentence for the row instead of three
    // unlabelled icons. The count is spoken exactly as passed, even outside 0..3.
    Row(modifier.semantics(mergeDescendants = true) { contentDescription = "$stars of 3 stars" }) {
        // Star i is filled when i < stars, so 2 fills the first two. Zero or less fills none, and
        // 3 or more fills all three.
        repeat(3) { i ->
            Icon(
                Icons.Filled.Star,
                contentDescription = null,
                tint = if (i < stars) LocalPianoColors.current.gold else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/** A ring filled clockwise to [progress] (0..1). */
@Composable
fun GoalRing(progress: Float) {
    val track = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)
    val fill = MaterialTheme.colorScheme.primary
    Canvas(Modifier.size(64.dp)) {
        // A stroke straddles its path, so insetting by half the width keeps it inside the 64 dp
        // canvas. With 8 dp, the arc spans 56 dp starting 4 dp in.
        val width = 8.dp.toPx()
        val inset = width / 2f
        val arcSize = Size(size.width - width, size.height - width)
        drawArc(track, 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(width))
        // -90 degrees starts the sweep at twelve o'clock. Progress is clamped, so 0.25 sweeps 90
        // degrees and anything above 1 draws a full circle.
        drawArc(fill, -90f, 360f * progress.coerceIn(0f, 1f), false, Offset(inset, inset), arcSize,
            style = Stroke(width, cap = StrokeCap.Round))
    }
}
