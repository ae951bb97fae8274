package com.welvino.domain

/** The fixed visible keyboard: piano range C2..C6, MIDI 36..84. */
object KeyboardLayout {
    /**
     * MIDI 36 is C2, a white key, so the first black key (C#2) always finds a white slot to its
     * left.
     */
    const val LOW = 36   // C2
    const val HIGH = 84  // C6

    data class KeySpec(val midi: Int, val black: Boolean, val whiteIndex: Int)

    /** 49 keys with their white-slot position: white keys take successive
     *  slots, a black key renders over the boundary of the preceding white
     *  slot (whiteIndex = the slot to its left). */
    val keys: List<KeySpec>

    /** MIDI notes of white keys in ascending order. */
    val whiteMidis: IntArray

    val whiteCount: Int

    /**
     * keys holds one entry per MIDI note in order, so midi - LOW indexes it directly.
     */
    fun spec(midi: Int): KeySpec? = if (midi in LOW..HIGH) keys[midi - LOW] else null

    fun whiteMidi(index: Int): Int = whiteMidis[index]

    init {
        val keys = ArrayList<KeySpec>(49)
        val whites = ArrayList<Int>()
        var boundary = 0 // white slots seen so far
        for (midi in LOW..HIGH) {
            if (isBlackKey(midi)) {
                // A black key sits over the right edge of the last white slot. For example, C#2
                // (37) gets whiteIndex 0, the slot of C2.
                keys.add(KeySpec(midi, true, boundary - 1))
            } else {
                keys.add(KeySpec(midi, false, boundary))
                whites.add(midi)
                boundary++
            }
        }
        this.keys = keys
        this.whiteMidis = whites.toIntArray()
        // C2..C6 holds 29 white keys: 4 octaves of 7, plus C6.
        this.whiteCount = whites.size
    }
}
