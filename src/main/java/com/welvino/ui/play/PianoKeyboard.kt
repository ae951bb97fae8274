/*
 * Draws a horizontally scrolled piano keyboard on a Canvas and turns multi-touch input into key
 * down and up callbacks. Touch handling adds the scroll offset to each pointer's x, asks
 * geometry.hitTest for a MIDI note, and remembers which key each pointer holds, so sliding a
 * finger releases the old key before pressing the new one. Drawing reads the same scrollPx lambda
 * and paints white keys first, then black keys over them. Each key is coloured by its flash,
 * pressed and expected state. One shared Paint draws note labels and finger numbers, so its
 * colour, size and shadow are reset before each use.
 */
package com.welvino.ui.play

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.welvino.domain.KeyboardGeometry
import com.welvino.domain.KeyboardLayout
import com.welvino.domain.noteLetter
import com.welvino.ui.theme.LocalPianoColors
import java.util.HashMap

@Composable
fun PianoKeyboard(
    geometry: KeyboardGeometry,
    scrollPx: () -> Float,
    pressed: Set<Int>,
    expected: Set<Int>,
    fingers: Map<Int, Int>,
    flashes: Map<Int, Flash>,
    showLabels: Boolean,
    onDown: (Int) -> Unit,
    onUp: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val c = LocalPianoColors.current
    val labelPaint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    }
    val heightDp = with(LocalDensity.current) { geometry.whiteHeight.toDp() }

    Box(
        modifier = modifier
            .height(heightDp)
            .pointerInput(geometry.whiteWidth, geometry.gap, geometry.whiteHeight) {
                // Maps each pointer id to the MIDI key it currently holds. The map lives only as
                // long as this pointerInput block, which restarts when whiteWidth, gap or
                // whiteHeight change.
                val active = HashMap<PointerId, Int>()
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        event.changes.forEach { change ->
                            val worldX = change.position.x + scrollPx()
                            // key is null both when the pointer is lifted and when it is down over
                            // no key.
                            val key = if (change.pressed)
                                geometry.hitTest(worldX, change.position.y) else null
                            val prev = active[change.id]
                            when {
                                change.pressed && key != null -> {
                                    // When a finger slides from key 60 to 62, prev is 60 and key
                                    // is 62, so onUp(60) runs before onDown(62). Staying on the
                                    // same key fires nothing again, but the change is still
                                    // consumed.
                                    if (prev != key) {
                                        prev?.let(onUp)
                                        active[change.id] = key
                                        onDown(key)
                                    }
                                    change.consume()
                                }
                                // Covers both a lift and a drag off every key, and releases the
                                // key that pointer held. A pointer with no previous key and no hit
                                // does nothing.
                                prev != null -> {
                                    active.remove(change.id)
                                    onUp(prev)
                                }
                            }
                        }
                    }
                }
            }
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The scroll is read inside the draw block, so each frame uses the offset current at
            // draw time.
            val scroll = scrollPx()
            drawRect(c.bed)

            val radius = CornerRadius(geometry.whiteWidth * 0.08f, geometry.whiteWidth * 0.08f)

            // White keys first (black keys draw on top).
            KeyboardLayout.keys.forEach { k ->
                if (k.black) return@forEach
                // For example, whiteIndex 10 with step 50 and scroll 200 gives x=300. Keys lying
                // wholly outside the canvas width are skipped.
                val x = k.whiteIndex * geometry.step - scroll
                if (x > size.width || x + geometry.whiteWidth < 0f) return@forEach
                val down = k.midi in pressed
                val flash = flashes[k.midi]
                // Priority order is a correct flash (hit), any other flash (miss), pressed,
                // expected, then plain white.
                val fill = when {
                    flash != null && flash.correct -> c.hit
                    flash != null -> c.miss
                    down -> c.keyWhiteDown
                    k.midi in expected -> Color(0xFFFFE7A3)
                    else -> c.keyWhite
                }
                drawRoundRect(
                    color = fill,
                    topLeft = Offset(x, 0f),
                    size = Size(geometry.whiteWidth, geometry.whiteHeight),
                    cornerRadius = radius
                )
                // A gold strip covering the top 8% of the key marks an expected key, but only
                // while no flash is showing.
                if (k.midi in expected && flash == null) {
                    drawRoundRect(
                        color = c.gold,
                        topLeft = Offset(x, 0f),
                        size = Size(geometry.whiteWidth, geometry.whiteHeight * 0.08f),
                        cornerRadius = CornerRadius(4f, 4f)
                    )
                }
                if (showLabels) {
                    // White text sits on the hit and miss flash fills. The shadow is cleared
                    // because the black-key branch sets one on this shared Paint.
                    labelPaint.color = if (flash != null) android.graphics.Color.WHITE
                        else android.graphics.Color.parseColor("#1C1915")
                    labelPaint.clearShadowLayer()
                    drawFittedLabel(this, labelPaint, noteLetter(k.midi),
                        x + geometry.whiteWidth / 2f,
                        geometry.whiteHeight - geometry.whiteWidth * 0.16f,
                        geometry.whiteWidth * 0.86f)
                }
                // textSize is set here because drawFittedLabel leaves the Paint at whatever size
                // fitted the last label.
                fingers[k.midi]?.let { f ->
                    labelPaint.color = android.graphics.Color.parseColor("#1C1915")
                    labelPaint.textSize = geometry.whiteWidth * 0.42f
                    drawContext.canvas.nativeCanvas.drawText(
                        f.toString(), x + geometry.whiteWidth / 2f,
                        geometry.whiteHeight * 0.58f, labelPaint
                    )
                }
                // MIDI 60 gets a small dot drawn 10dp from the top edge.
                if (k.midi == 60) {
                    drawCircle(
                        color = c.rightHand,
                        radius = geometry.whiteWidth * 0.08f,
                        center = Offset(x + geometry.whiteWidth / 2f, 10.dp.toPx())
                    )
                }
            }

            val blackRadius = CornerRadius(geometry.blackWidth * 0.12f, geometry.blackWidth * 0.12f)
            KeyboardLayout.keys.forEach { k ->
                if (!k.black) return@forEach
                // Black keys are centred on geometry.centerX, not placed by white index, so x is
                // the centre minus half the black width.
                val cx = geometry.centerX(k.midi) - scroll
                val x = cx - geometry.blackWidth / 2f
                if (x > size.width || x + geometry.blackWidth < 0f) return@forEach
                val down = k.midi in pressed
                val flash = flashes[k.midi]
                val fill = when {
                    flash != null && flash.correct -> c.hit
                    flash != null -> c.miss
                    down -> c.keyBlackDown
                    // Same fill priority as the white keys, using the black-key colours.
                    k.midi in expected -> Color(0xFF8A6420)
                    else -> c.keyBlack
                }
                drawRoundRect(
                    color = fill,
                    topLeft = Offset(x, 0f),
                    size = Size(geometry.blackWidth, geometry.blackHeight),
                    cornerRadius = blackRadius
                )
                if (showLabels) {
                    labelPaint.color = android.graphics.Color.WHITE
                    // The shadow keeps white text readable and is cleared right after, so finger
                    // numbers and later keys do not inherit it.
                    labelPaint.setShadowLayer(2f, 0f, 0f, android.graphics.Color.BLACK)
                    drawFittedLabel(this, labelPaint, noteLetter(k.midi),
                        cx, geometry.blackHeight * 0.78f, geometry.blackWidth * 0.92f)
                    labelPaint.clearShadowLayer()
                }
                fingers[k.midi]?.let { f ->
                    labelPaint.color = android.graphics.Color.WHITE
                    labelPaint.clearShadowLayer()
                    labelPaint.textSize = geometry.blackWidth * 0.42f
                    drawContext.canvas.nativeCanvas.drawText(
                        f.toString(), cx, geometry.blackHeight * 0.42f, labelPaint
                    )
                }
            }
        }
    }
}

// Shrinks the text size in half-point steps (down to 8) until the label fits maxWidth.
private fun drawFittedLabel(
    drawScope: DrawScope,
    paint: Paint,
    label: String,
    x: Float,
    baseline: Float,
    maxWidth: Float
) {
    // For example, maxWidth 30 gives 16.5, which is within 11..22. The loop then shrinks by 0.5
    // while the text is too wide. From any start of 11 or more, it lands exactly on 8 at the
    // smallest, even if the label still overflows.
    var size = (maxWidth * 0.55f).coerceIn(11f, 22f)
    paint.textSize = size
    while (paint.measureText(label) > maxWidth && size > 8f) {
        size -= 0.5f
        paint.textSize = size
    }
    drawScope.drawContext.canvas.nativeCanvas.drawText(label, x, baseline, paint)
}
