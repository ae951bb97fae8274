/*
 * Shows a microphone status label above a horizontal level bar; the raw rms is mapped once through
 * micMeterLevel, and that value both picks the label and sets how much of the bar is filled.
 */
package com.welvino.ui.mic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.welvino.domain.micMeterLevel

@Composable
fun MicLevelRow(
    rms: Float,
    note: String?,
    listening: Boolean,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The mapped level, not rms itself, is compared to the threshold below and used as the inner
    // bar's width fraction.
    val meter = micMeterLevel(rms)
    // Cases are checked in order, so a stopped microphone hides any note, and a note outranks
    // loudness; for example, listening with no note and meter 0.1 gives "Hearing sound…".
    val label = when {
        !listening -> "Microphone off"
        note != null -> "Hearing $note"
        meter > 0.08f -> "Hearing sound…"
        else -> "Listening…"
    }
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = if (compact) 0.dp else 4.dp),
    ) {
        Text(
            text = label,
            style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.titleMedium,
        )
        // The rounded track spans the full width; clipping it also rounds the fill drawn inside.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 4.dp else 10.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // Fill width follows meter, and its colour switches to secondary while a note is
            // present.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(meter)
                    .background(
                        if (note != null) MaterialTheme.colorScheme.secondary
                        else MaterialTheme.colorScheme.primary,
                    ),
            )
        }
    }
}
