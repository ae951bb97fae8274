/*
 * Holds keyboard drawing geometry and finds the horizontal center of a note's key.
 */
package com.welvino.ui.intro

import com.welvino.domain.KeyboardLayout

internal data class Stage(
  val left: Float,
  val top: Float,
  val whiteW: Float,
  val whiteH: Float,
  val gap: Float,
) {
  val step = whiteW + gap
  val blackW = whiteW * 0.58f
  val blackH = whiteH * 0.62f
  val width = KeyboardLayout.whiteCount * whiteW + (KeyboardLayout.whiteCount - 1) * gap

  fun centerX(midi: Int): Float {
    // Notes without a spec map to the left edge.
    val p = KeyboardLayout.spec(midi) ?: return left
    // Black keys center on the gap right after their white key.
    return if (p.black) left + p.whiteIndex * step + whiteW + gap / 2f
    else left + p.whiteIndex * step + whiteW / 2f
  }
}
