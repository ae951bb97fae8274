/*
 * Draws a scrolling piano-roll on a Canvas: time runs vertically at 92 dp per beat, and each note
 * bar reaches the gold line at playY when state.visualBeat equals its start beat. Horizontal drags
 * go straight to onScroll, and scrollPx is read while drawing to shift every note sideways.
 * state.statuses and state.expected are matched to state.notes by index, and a missing status
 * counts as pending. One remembered Paint is reused for all note letters and finger numbers.
 */
package com.welvino.ui.play

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.welvino.domain.Hand
import com.welvino.domain.KeyboardGeometry
import com.welvino.domain.NoteStatus
import com.welvino.domain.PlayMode
import com.welvino.domain.isBlackKey
import com.welvino.domain.noteLetter
import com.welvino.ui.theme.LocalPianoColors
import kotlin.math.abs
import kotlin.math.floor

/** Notes scrolling down a time axis; the gold line near the bottom is "now". */
@Composable
fun FallingNotes(
    state: PlayUiState,
    geometry: KeyboardGeometry,
    scrollPx: () -> Float,
    onScroll: (dragPx: Float) -> Unit,
    maxScroll: Float,
    pulse: Float,                 // glow of expected notes
    showLabels: Boolean,
    modifier: Modifier = Modifier
) {
    val colors = LocalPianoColors.current
    val textPaint = remember {
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = android.graphics.Paint.Align.CENTER
            color = android.graphics.Color.WHITE
            isFakeBoldText = true
        }
    }

    Box(
        modifier = modifier.pointerInput(maxScroll) {
            detectHorizontalDragGestures { change, dx ->
                onScroll(dx)
                change.consume()
            }
        }
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val sc = scrollPx()
            val pxPerBeat = 92.dp.toPx()
            // A beat value b maps to playY - (b - now) * pxPerBeat, so future beats sit above the
            // line and past beats below it.
            val playY = size.height - 18.dp.toPx()
            val now = state.visualBeat.toFloat()

            // Measure / beat grid (guides).
            if (state.mode == PlayMode.TIMED) {
                val gridColor = colors.staff.copy(alpha = 0.12f)
                // Grid lines run on whole beats from floor(now - 2) up to now + 12, and only those
                // whose y falls inside the canvas are drawn.
                var b = floor(now - 2.0)
                val last = now + 12f
                while (b < last) {
                    val y = playY - ((b - now) * pxPerBeat).toFloat()
                    if (y in 0f..size.height) {
                        // b is always a whole number, so with beatsPerMeasure 4, beat 8 gives
                        // remainder 0 and draws the thicker measure line. abs covers the negative
                        // zero that negative beats produce.
                        val measureLine = abs(b % state.beatsPerMeasure) < 0.01
                        drawLine(
                            color = if (measureLine) colors.staff.copy(alpha = 0.28f) else gridColor,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = if (measureLine) 2f else 1f
                        )
                    }
                    b += 1.0
                }
            }

            // Notes.
            state.notes.forEachIndexed { index, note ->
                val status = state.statuses.getOrElse(index) { NoteStatus.PENDING }
                val cx = geometry.centerX(note.midi) - sc
                // Black-key notes use the full black-key width, while white-key notes are narrowed
                // to 72% of a white key.
                val baseWidth = if (isBlackKey(note.midi)) geometry.blackWidth else geometry.whiteWidth * 0.72f
                // endY is the bar's bottom edge at the note's start, and startY is its top edge at
                // its end. For startBeat 10, duration 2 and now 9, the bar runs from 276 dp up to
                // 92 dp above playY.
                val endY = playY - ((note.startBeat - now) * pxPerBeat).toFloat()
                val startY = playY - ((note.startBeat + note.durationBeats - now) * pxPerBeat).toFloat()
                // A 22 px minimum keeps very short notes visible by extending them below endY.
                val height = (endY - startY).coerceAtLeast(22f)

                // Cull off-screen.
                if (endY < -40f || startY > size.height + 40f || cx < -80f || cx > size.width + 80f) return@forEachIndexed

                // Only pending notes listed in expected pulse. With pulse 0 their alpha is 0.75,
                // with pulse 1 it is 1, and all other notes stay opaque.
                val isExpectedNow = index in state.expected && status == NoteStatus.PENDING
                val fill = when (status) {
                    NoteStatus.HIT -> colors.hit
                    NoteStatus.MISSED -> colors.miss
                    NoteStatus.PENDING -> if (note.hand == Hand.RIGHT) colors.rightHand else colors.leftHand
                }
                val glow = if (isExpectedNow) (0.75f + pulse * 0.25f) else 1f

                drawRoundRect(
                    color = fill.copy(alpha = glow),
                    topLeft = Offset(cx - baseWidth / 2f, startY),
                    size = Size(baseWidth, height),
                    cornerRadius = CornerRadius(baseWidth * 0.25f, baseWidth * 0.25f)
                )

                // Labels: white text with a dark shadow.
                textPaint.color = android.graphics.Color.WHITE
                textPaint.setShadowLayer(3f, 0f, 1f, android.graphics.Color.BLACK)
                if (showLabels && height > 16f) {
                    val text = noteLetter(note.midi)
                    // The text starts at half the bar width, clamped to 11–20, then shrinks in 0.5
                    // steps until it fits 92% of the bar or reaches 8.
                    textPaint.textSize = (baseWidth * 0.5f).coerceIn(11f, 20f)
                    // Shrink if wider than the bar.
                    while (textPaint.measureText(text) > baseWidth * 0.92f && textPaint.textSize > 8f) {
                        textPaint.textSize -= 0.5f
                    }
                    drawContext.canvas.nativeCanvas.drawText(
                        text, cx, startY + height * (if (note.finger != null && height > 34f) 0.68f else 0.62f), textPaint
                    )
                }
                // Finger numbers are drawn even when showLabels is false, with the size left from
                // the shared paint overwritten first.
                note.finger?.let { f ->
                    if (height > 30f) {
                        textPaint.textSize = (baseWidth * 0.32f).coerceIn(9f, 14f)
                        drawContext.canvas.nativeCanvas.drawText(f.toString(), cx, startY + height * 0.32f, textPaint)
                    }
                }
            }

            // The "now" line.
            drawLine(
                color = colors.gold,
                start = Offset(0f, playY),
                end = Offset(size.width, playY),
                strokeWidth = 4f
            )
            // The gold line and dot are drawn after the notes, so they stay on top of any bar
            // crossing playY.
            drawCircle(colors.gold, radius = 7.dp.toPx(), center = Offset(18.dp.toPx(), playY))
        }
    }
}
