/*
 * Draws the notes of a play session on a music staff in a Compose Canvas, in one of two layouts.
 * The default layout shows a fixed ten-beat window that starts 0.6 beats before the current visual
 * beat, with the playhead near the left edge. The reading layout, drawReadingStaff, keeps the
 * playhead at a fixed x and moves notes past it using readingStaffX. Both layouts place notes with
 * trebleY and bassY and colour them by hit, missed or hand. They add ledger lines, stems and
 * optional letters through shared helpers that all reuse one mutable android Paint.
 */
package com.welvino.ui.play

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import com.welvino.domain.Hand
import com.welvino.domain.NoteStatus
import com.welvino.domain.PlayNote
import com.welvino.domain.diatonic
import com.welvino.domain.fittedStaffSpace
import com.welvino.domain.isBlackKey
import com.welvino.domain.noteLetter
import com.welvino.domain.readingStaffX
import com.welvino.ui.theme.LocalPianoColors
import com.welvino.ui.theme.PianoPalette
import kotlin.math.abs

@Composable
fun StaffCanvas(
    state: PlayUiState,
    showLabels: Boolean,
    readingScroll: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPianoColors.current
    // The Paint is remembered across recompositions and its color, textSize and shadow are changed
    // by every text draw, so each caller sets the fields it needs right before drawing.
    val noteNames = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
    }

    Canvas(modifier.fillMaxSize()) {
        val notes = state.notes
        // An empty list draws nothing. This check also means drawReadingStaff always gets at least
        // one note, which its maxOf call depends on.
        if (notes.isEmpty()) return@Canvas

        if (readingScroll) {
            drawReadingStaff(state, notes, showLabels, palette, noteNames)
            return@Canvas
        }

        val includeBass = notes.any { it.midi < 60 }
        val includeTreble = notes.any { it.midi >= 60 }
        val s = 13.dp.toPx()
        val half = s / 2f
        val left = 72.dp.toPx()
        val right = size.width - 16.dp.toPx()
        // With both clefs, the treble's bottom line sits at 36% of the height and the bass staff's
        // top line starts 6.5 staff spaces lower. With treble only, the treble's bottom line sits
        // at 58%.
        val trebleBottom = size.height * if (includeBass) 0.36f else 0.58f
        val bassTop = trebleBottom + s * 6.5f

        val beat = state.visualBeat.toFloat()
        val windowBack = 0.6f
        val windowStart = beat - windowBack
        val windowBeats = 10f

        // staves + brace + clefs
        val staff = palette.staff
        if (includeTreble) drawStaff(staff, left, right, trebleBottom, s, up = true)
        if (includeBass) drawStaff(staff, left, right, bassTop, s, up = false)
        if (includeTreble && includeBass) {
            drawLine(
                staff,
                Offset(left - 10f, trebleBottom - s * 4),
                Offset(left - 10f, bassTop + s * 4),
                strokeWidth = 3f,
            )
        }
        noteNames.textSize = s * 1.3f
        noteNames.color = android.graphics.Color.argb(
            (staff.alpha * 255).toInt(),
            (staff.red * 255).toInt(),
            (staff.green * 255).toInt(),
            (staff.blue * 255).toInt(),
        )
        if (includeTreble) {
            drawCircle(staff, s * 0.72f, Offset(left - 36.dp.toPx(), trebleBottom - s))
            noteNames.color = 0xFFFFFFFF.toInt()
            drawContext.canvas.nativeCanvas.drawText(
                "G",
                left - 36.dp.toPx(),
                trebleBottom - s + s * 0.4f,
                noteNames,
            )
            noteNames.color = android.graphics.Color.argb(
                255,
                (staff.red * 255).toInt(),
                (staff.green * 255).toInt(),
                (staff.blue * 255).toInt(),
            )
        }
        if (includeBass) {
            drawCircle(staff, s * 0.72f, Offset(left - 36.dp.toPx(), bassTop + s * 1.5f))
            noteNames.color = 0xFFFFFFFF.toInt()
            drawContext.canvas.nativeCanvas.drawText(
                "F",
                left - 36.dp.toPx(),
                bassTop + s * 1.5f + s * 0.4f,
                noteNames,
            )
        }

        // bar lines
        var bar = 0f
        // Bar lines fall on multiples of beatsPerMeasure from beat 0. One extra measure past the
        // window is scanned, and lines more than 0.2 beats before it or past its end are skipped.
        while (bar < windowStart + windowBeats + state.beatsPerMeasure) {
            // Bar lines fall on multiples of beatsPerMeasure, counted from beat 0.
            if (bar >= windowStart - 0.2f && bar <= windowStart + windowBeats) {
                val x = xOf(left, windowStart, windowBeats, right, bar.toDouble())
                val top = if (includeTreble) trebleBottom - s * 4 else bassTop
                val bot = if (includeBass) bassTop + s * 4 else trebleBottom
                drawLine(staff.copy(alpha = 0.45f), Offset(x, top), Offset(x, bot), strokeWidth = 1.5f)
            }
            bar += state.beatsPerMeasure
        }

        // playhead
        val hx = xOf(left, windowStart, windowBeats, right, beat.toDouble())
        val hTop = if (includeTreble) trebleBottom - s * 4 - 8f else bassTop - 8f
        val hBot = if (includeBass) bassTop + s * 4 + 8f else trebleBottom + 8f
        // The playhead runs 8 px beyond the outer lines of whichever staves are shown.
        drawLine(Color(0xFFC44722), Offset(hx, hTop), Offset(hx, hBot), strokeWidth = 2.5f)

        // notes
        notes.forEachIndexed { index, note ->
            val x = xOf(left, windowStart, windowBeats, right, note.startBeat)
            // Notes more than 20 px left of the staff start or 30 px past its end are skipped, so
            // heads partly clipped at the edges still draw.
            if (x < left - 20f || x > right + 30f) return@forEachIndexed
            val isTreble = note.midi >= 60
            // In this layout a note goes on the treble staff when midi >= 60 and on the bass staff
            // otherwise. The visibility checks cannot both fail, because the include flags come
            // from the same notes.
            if (isTreble && !includeTreble) return@forEachIndexed
            if (!isTreble && !includeBass) return@forEachIndexed
            val y = if (isTreble) trebleY(trebleBottom, half, note.midi) else bassY(bassTop, half, note.midi)
            // A status list shorter than the note list leaves the extra notes PENDING, coloured by
            // hand.
            val status = state.statuses.getOrNull(index) ?: NoteStatus.PENDING
            val color = when (status) {
                NoteStatus.HIT -> palette.hit
                NoteStatus.MISSED -> palette.miss
                NoteStatus.PENDING ->
                    if (note.hand == Hand.RIGHT) palette.rightHand else palette.leftHand
            }
            // ledger lines
            drawLedger(note.midi, isTreble, x, s, half, trebleBottom, bassTop, palette.staff)
            // A "#" is drawn left of black-key noteheads only when letter labels are off.
            if (isBlackKey(note.midi) && !showLabels) {
                noteNames.color = android.graphics.Color.argb(
                    255,
                    (color.red * 255).toInt(),
                    (color.green * 255).toInt(),
                    (color.blue * 255).toInt(),
                )
                noteNames.textSize = s * 0.9f
                drawContext.canvas.nativeCanvas.drawText("#", x - s * 0.85f, y + s * 0.28f, noteNames)
            }
            // notehead
            rotate(-18f, pivot = Offset(x, y)) {
                drawOval(
                    color = color,
                    topLeft = Offset(x - s * 0.7f, y - s * 0.48f),
                    size = Size(s * 1.35f, s * 0.95f),
                )
            }
            if (showLabels) drawStaffLetter(noteNames, noteLetter(note.midi), x, y, s * 1.6f)
            // stem
            val d = diatonic(note.midi)
            // Diatonic step 41 is the treble's middle line (37 + 2*2) and 29 is the bass's middle
            // line (33 - 2*2). Notes below the middle line get stems up on the right side; the
            // rest get stems down on the left side.
            val stemUp = if (isTreble) d < 41 else d < 29
            val stemX = if (stemUp) x + s * 0.62f else x - s * 0.62f
            val stemEnd = if (stemUp) y - s * 3.2f else y + s * 3.2f
            drawLine(color, Offset(stemX, y), Offset(stemX, stemEnd), strokeWidth = 2f)
        }
    }
}

/**
 * Maps beats linearly onto the space between left and right. For example, with left=100,
 * right=1100, windowStart=4.4 and windowBeats=10, a note at beat 5 gets x = 100 + 0.06*1000 = 160.
 */
private fun xOf(left: Float, windowStart: Float, windowBeats: Float, right: Float, beat: Double): Float =
    left + ((beat.toFloat() - windowStart) / windowBeats) * (right - left)

/**
 * Each diatonic step moves half a staff space. Step 37 lies on the treble's bottom line and higher
 * steps move up the screen.
 */
private fun trebleY(trebleBottom: Float, half: Float, midi: Int): Float {
    val d = diatonic(midi)
    return trebleBottom - (d - 37) * half
}

/**
 * Step 33 lies on the bass staff's top line, and each lower step moves down by half a staff space.
 */
private fun bassY(bassTop: Float, half: Float, midi: Int): Float {
    val d = diatonic(midi)
    return bassTop + (33 - d) * half
}

/**
 * Draws the scrolling reading layout: the staves span almost the full width, the playhead stays at
 * 108dp, and notes are positioned relative to the current visual beat.
 */
private fun DrawScope.drawReadingStaff(
    state: PlayUiState,
    notes: List<PlayNote>,
    showLabels: Boolean,
    palette: PianoPalette,
    noteNames: Paint,
) {
    val includeBass = notes.any { it.midi < 60 }
    // With no bass notes, the treble staff is always shown, so one staff is always drawn.
    val includeTreble = notes.any { it.midi >= 60 } || !includeBass
    val dualClef = includeTreble && includeBass

    val fitted = fittedStaffSpace(size.height, dualClef)
    // The staff space comes from fittedStaffSpace and is capped at 36dp.
    val s = fitted.coerceAtMost(36.dp.toPx())
    val half = s / 2f
    val trebleLeadIn = s * 1.5f
    val bassTrebleGap = s * 2.5f
    val contentHeight = trebleLeadIn +
        s * 4f +
        if (dualClef) bassTrebleGap + s * 4f else 0f
    val playBottomPadding = s * 2.5f
    val blockHeight = contentHeight + playBottomPadding
    // Centres the staff block vertically and clamps its top at 0. For example, dual clef with s=20
    // gives a block of 30+80+50+80+50 = 290. With a height of 400, trebleBottom = 55+30+80 = 165
    // and bassTop = 190+25... that is, bassTop = 165+50 = 215.
    val trebleBottom = ((size.height - blockHeight) / 2f).coerceAtLeast(0f) +
        trebleLeadIn + s * 4f
    // A bass staff alone takes the treble's place in the block.
    val bassTop = if (dualClef) trebleBottom + bassTrebleGap else trebleBottom - s * 4f

    val playX = 108.dp.toPx()
    val pixelsPerBeat = 64.dp.toPx()
    val beat = state.visualBeat

    if (includeTreble) {
        drawStaff(palette.staff, 8.dp.toPx(), size.width - 8.dp.toPx(), trebleBottom, s, up = true)
    }
    if (includeBass) {
        drawStaff(palette.staff, 8.dp.toPx(), size.width - 8.dp.toPx(), bassTop, s, up = false)
    }

    noteNames.color = android.graphics.Color.argb(
        255,
        (palette.staff.red * 255).toInt(),
        (palette.staff.green * 255).toInt(),
        (palette.staff.blue * 255).toInt(),
    )
    noteNames.textSize = s * 1.15f
    noteNames.clearShadowLayer()

    if (includeTreble) {
        val clefCenterY = trebleBottom - s
        drawCircle(palette.staff, s * 0.7f, Offset(40.dp.toPx(), clefCenterY))
        noteNames.color = 0xFFFFFFFF.toInt()
        drawContext.canvas.nativeCanvas.drawText("G", 40.dp.toPx(), clefCenterY + s * 0.38f, noteNames)
    }
    if (includeBass) {
        val clefCenterY = bassTop + s * 1.5f
        drawCircle(palette.staff, s * 0.7f, Offset(40.dp.toPx(), clefCenterY))
        noteNames.color = 0xFFFFFFFF.toInt()
        drawContext.canvas.nativeCanvas.drawText("F", 40.dp.toPx(), clefCenterY + s * 0.38f, noteNames)
    }

    val barTop = when {
        includeTreble -> trebleBottom - s * 4
        else -> bassTop
    }
    val barBottom = when {
        includeBass -> bassTop + s * 4
        else -> trebleBottom
    }
    var bar = 0.0
    // Bar lines run from beat 0 up to one measure past the last note's start. Only those whose x
    // falls inside the canvas are drawn.
    val last = notes.maxOf { it.startBeat } + state.beatsPerMeasure
    while (bar <= last) {
        val x = readingStaffX(playX, pixelsPerBeat, bar, beat)
        if (x in 0f..size.width) {
            drawLine(
                palette.staff.copy(alpha = 0.35f),
                Offset(x, barTop),
                Offset(x, barBottom),
                strokeWidth = 1.4f,
            )
        }
        bar += state.beatsPerMeasure.toDouble()
    }

    // playhead
    drawLine(Color(0xFFC44722), Offset(playX, barTop - 6f), Offset(playX, barBottom + 6f), strokeWidth = 3f)
    drawCircle(Color(0xFFC44722), 6.dp.toPx(), Offset(playX, barTop - 6f))

    notes.forEachIndexed { i, note ->
        val x = readingStaffX(playX, pixelsPerBeat, note.startBeat, beat)
        if (x < -30f || x > size.width + 40f) return@forEachIndexed
        // With only one clef shown, every note goes on that staff whatever its pitch, and notes
        // from the other range are reached with ledger lines.
        val isTreble =
            if (dualClef) note.midi >= 60
            else includeTreble
        val y = if (isTreble) trebleY(trebleBottom, half, note.midi) else bassY(bassTop, half, note.midi)
        val status = state.statuses.getOrNull(i) ?: NoteStatus.PENDING
        val color = when (status) {
            NoteStatus.HIT -> palette.hit
            NoteStatus.MISSED -> palette.miss
            NoteStatus.PENDING ->
                if (note.hand == Hand.RIGHT) palette.rightHand else palette.leftHand
        }
        drawLedger(note.midi, isTreble, x, s, half, trebleBottom, bassTop, palette.staff)
        // The notes listed in expected that are still pending keep full opacity. All other notes
        // are drawn at 0.92 alpha.
        val isCurrent = state.expected.contains(i) && status == NoteStatus.PENDING
        rotate(-18f, pivot = Offset(x, y)) {
            drawOval(
                color = if (isCurrent) color else color.copy(alpha = 0.92f),
                topLeft = Offset(x - s * 0.72f, y - s * 0.5f),
                size = Size(s * 1.45f, s),
            )
        }
        val d = diatonic(note.midi)
        val stemUp = if (isTreble) d < 41 else d < 29
        val stemX = if (stemUp) x + s * 0.62f else x - s * 0.62f
        val stemEnd = if (stemUp) y - s * 2.8f else y + s * 2.8f
        drawLine(color, Offset(stemX, y), Offset(stemX, stemEnd), strokeWidth = 2f)

        if (showLabels) {
            drawStaffLetter(noteNames, noteLetter(note.midi), x, y + s * 0.15f, s * 1.5f)
        } else if (isBlackKey(note.midi)) {
            // The sharp sign is white here, unlike the default layout, which uses the note colour.
            noteNames.color = 0xFFFFFFFF.toInt()
            noteNames.textSize = s * 0.8f
            noteNames.clearShadowLayer()
            drawContext.canvas.nativeCanvas.drawText("#", x - s, y + s * 0.25f, noteNames)
        }
    }
}

/**
 * Draws a white, centred label with a black glow. The text size starts at 55% of slotWidth,
 * clamped to 12..22 px, then shrinks in 0.5 px steps while the label is wider than the slot, but
 * not below 9 px. For example, slotWidth 30 gives 16.5 px.
 */
private fun DrawScope.drawStaffLetter(
    paint: Paint,
    label: String,
    x: Float,
    y: Float,
    slotWidth: Float,
) {
    paint.color = 0xFFFFFFFF.toInt()
    paint.textSize = (slotWidth * 0.55f).coerceIn(12f, 22f)
    while (paint.measureText(label) > slotWidth && paint.textSize > 9f) {
        paint.textSize -= 0.5f
    }
    // The shadow is cleared right after drawing, so later text drawn with the shared Paint has no
    // glow.
    paint.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
    // Moving the baseline down by 0.32 of the text size roughly centres the letter vertically on
    // y.
    drawContext.canvas.nativeCanvas.drawText(label, x, y + paint.textSize * 0.32f, paint)
    paint.clearShadowLayer()
}

/**
 * Draws five lines one staff space apart. Lines go upward from the anchor when up is true (treble
 * bottom line) and downward otherwise (bass top line).
 */
private fun DrawScope.drawStaff(color: Color, left: Float, right: Float, anchor: Float, s: Float, up: Boolean) {
    repeat(5) { line ->
        val y = if (up) anchor - line * s else anchor + line * s
        drawLine(color, Offset(left, y), Offset(right, y), strokeWidth = 1.6f)
    }
}

private fun DrawScope.drawLedger(
    midi: Int,
    treble: Boolean,
    x: Float,
    s: Float,
    half: Float,
    trebleBottom: Float,
    bassTop: Float,
    color: Color,
) {
    // Ledger lines sit on odd steps just outside each staff. For treble, 35 and below or 47 and
    // above. For bass, 35 and above or 23 and below. For example, a treble note at step 33 gets
    // lines at 35 and 33.
    val d = diatonic(midi)
    val lines = mutableListOf<Int>()
    if (treble) {
        if (d <= 35) lines += (35 downTo d step 2)
        if (d >= 47) lines += (47..d step 2)
    } else {
        if (d >= 35) lines += (35..d step 2)
        if (d <= 23) lines += (23 downTo d step 2)
    }
    lines.forEach { step ->
        val y = if (treble) trebleBottom - (step - 37) * half else bassTop + (33 - step) * half
        // Ledger lines whose computed y is more than 5000 px from the origin are not drawn.
        if (abs(y) <= 5000f) {
            drawLine(color, Offset(x - s, y), Offset(x + s, y), strokeWidth = 1.6f)
        }
    }
}
