package com.welvino.domain

/** Pure key geometry — maps MIDI keys to screen positions and hit-tests touches. */
class KeyboardGeometry(
    val whiteWidth: Float,
    val gap: Float,
    val whiteHeight: Float,
) {
    val blackWidth = whiteWidth * 0.58f
    val blackHeight = whiteHeight * 0.62f
    val step = whiteWidth + gap
    /** Total width from the far-left key edge to the far-right key edge. */
    val contentWidth = KeyboardLayout.whiteCount * whiteWidth + (KeyboardLayout.whiteCount - 1) * gap

    /** X of [midi]'s key-pad center, measured from the far-left content edge. */
    fun centerX(midi: Int): Float {
        val spec = KeyboardLayout.spec(midi) ?: return 0f
        // A black key centers on the gap after its white neighbour. For example, whiteWidth 40 and
        // gap 2 at white index 0 give 41.
        return if (spec.black) spec.whiteIndex * step + whiteWidth + gap / 2f
        else spec.whiteIndex * step + whiteWidth / 2f
    }

    /** Maps a touch in content coordinates to a MIDI note, or null off the keys. */
    fun hitTest(x: Float, y: Float): Int? {
        // Outside the keyboard area.
        if (x < 0f || x > contentWidth || y < 0f || y > whiteHeight) return null

        // Black keys draw on top, so test them first within their band.
        if (y <= blackHeight) {
            // Any black key overlapping the touch wins over the white key beneath it.
            for (spec in KeyboardLayout.keys) {
                if (!spec.black) continue
                val cx = centerX(spec.midi)
                if (x >= cx - blackWidth / 2f && x <= cx + blackWidth / 2f) return spec.midi
            }
        }

        // White keys fill whole pitch cells, so there are no dead slots between them:
        // the gap after a key is split between its two neighbours.
        val wi = (x / step).toInt()
        if (wi !in 0 until KeyboardLayout.whiteCount) return null
        val local = x - wi * step
        // Past the key's own width plus half the gap, the touch belongs to the next key. For
        // example, with step 42, x 83 gives key 1 and x 83.5 gives key 2.
        val whiteIdx = if (local <= whiteWidth + gap / 2f) wi else wi + 1
        // wi + 1 can pass the last key, so it is clamped back.
        return KeyboardLayout.whiteMidi(whiteIdx.coerceIn(0, KeyboardLayout.whiteCount - 1))
    }
}
