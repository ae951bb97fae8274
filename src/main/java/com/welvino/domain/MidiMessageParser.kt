package com.welvino.domain

/**
 * MIDI byte-stream parser.
 * Emits Note On / Note Off via [onNote]; every other message type is
 * consumed by length and dropped (CC, program change, sysex, aftertouch,
 * pitch bend, active sensing ...).
 */
class MidiMessageParser(private val onNote: (note: Int, on: Boolean, velocity: Int) -> Unit) {

    /** Consume [count] bytes starting at [offset] from [bytes]. */
    fun push(bytes: ByteArray, offset: Int = 0, count: Int = bytes.size - offset) {
        // Clamps end to the array, so an oversized count never reads past the bytes.
        val end = minOf(offset + count, bytes.size)
        var i = offset
        while (i < end) {
            val status = bytes[i].toInt() and 0xFF
            // Running status is not tracked, so data bytes that follow without their status byte
            // are skipped here.
            if (status < 0x80) { // stray data byte
                i++
                continue
            }
            // The channel nibble is masked off, so notes from every channel are reported alike.
            when (status and 0xF0) {
                0x80, 0x90 -> { // Note Off / Note On
                    // The message needs two data bytes. A Note split across push calls is lost,
                    // because nothing is kept between calls.
                    if (i + 2 >= end) return // incomplete; drop the tail
                    val note = bytes[i + 1].toInt() and 0x7F
                    val velocity = bytes[i + 2].toInt() and 0x7F
                    // A Note On with velocity 0 counts as a Note Off.
                    onNote(note, (status and 0xF0) == 0x90 && velocity > 0, velocity)
                    i += 3
                }
                // Skipping by length may step past end. The loop condition stops it anyway.
                0xC0, 0xD0 -> i += 2 // 2-byte messages -> drop
                0xA0, 0xB0, 0xE0 -> i += 3 // 3-byte data messages -> drop
                else -> {
                    if (status in 0xF8..0xFF) { // realtime -> drop
                        i++
                        continue
                    }
                    // A sysex with no F7 before end consumes the rest of the buffer.
                    if (status == 0xF0) { // sysex -> skip through F7
                        i++
                        while (i < end && (bytes[i].toInt() and 0xFF) != 0xF7) i++
                        if (i < end) i++ // skip the F7
                        continue
                    }
                    // Other system messages (F1..F6 etc.): drop one byte.
                    i++
                }
            }
        }
    }
}
