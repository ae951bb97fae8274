/*
 * Checks the keyboard model and the note arithmetic with plain values. It covers which keys the
 * layout holds and where each one sits, and how a touch point maps to a key through
 * KeyboardGeometry. It also covers how MIDI numbers turn into labels, diatonic steps and
 * frequencies. Each case is a pure call, so the tests share only the one geometry and need no
 * order.
 */
package com.welvino.rules

import com.welvino.domain.KeyboardGeometry
import com.welvino.domain.KeyboardLayout
import com.welvino.domain.KeyboardLayout.KeySpec
import com.welvino.domain.diatonic
import com.welvino.domain.frequencyToMidi
import com.welvino.domain.frequencyToMidiFloat
import com.welvino.domain.isBlackKey
import com.welvino.domain.midiToFrequency
import com.welvino.domain.noteLabel
import com.welvino.domain.noteLetter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeysAndNotesTest {
    /**
     * With these numbers, 29 whites and 28 gaps give a content width of 29*40 + 28*2 = 1216, which
     * centerX checks.
     */
    private val g = KeyboardGeometry(40f, 2f, 200f)

    @Test fun layout() {
        assertEquals(29, KeyboardLayout.whiteCount)
        assertEquals(49, KeyboardLayout.keys.size)
        assertEquals(KeySpec(37, true, 0), KeyboardLayout.spec(37))
        // The third field is the index of the white key at or below the key. A4 (69) is five
        // whites into the third octave from 36, so its index is 14 + 5 = 19, and A#4 shares it.
        assertEquals(KeySpec(70, true, 19), KeyboardLayout.spec(70))
        assertEquals(KeySpec(84, false, 28), KeyboardLayout.spec(84))
        assertNull(KeyboardLayout.spec(35))
        assertNull(KeyboardLayout.spec(85))
        assertEquals(38, KeyboardLayout.whiteMidi(1))
    }

    @Test fun centerX() {
        assertEquals(20f, g.centerX(36), 1e-4f)
        assertEquals(41f, g.centerX(37), 1e-4f)
        // A MIDI number outside the 49 keys 36..84 yields 0 rather than failing.
        assertEquals(0f, g.centerX(90), 0f)
        assertEquals(1216f, g.contentWidth, 1e-4f)
    }

    @Test fun blackKeysOverWhites() {
        assertEquals(37, g.hitTest(30f, 10f))
        assertEquals(36, g.hitTest(29f, 10f))
        assertEquals(37, g.hitTest(52f, 120f))
        assertEquals(36, g.hitTest(30f, 130f))
        assertEquals(40, g.hitTest(100f, 10f))
    }

    @Test fun gapsSplitBetweenNeighbours() {
        // The 2-wide gap between whites 36 and 38 (x 40 to 42) is split at its middle, 41. The
        // next gap's middle, 83, goes to the left key.
        assertEquals(36, g.hitTest(40.5f, 150f))
        assertEquals(38, g.hitTest(41.5f, 150f))
        assertEquals(38, g.hitTest(83f, 150f))
        assertEquals(40, g.hitTest(83.5f, 150f))
        assertEquals(84, g.hitTest(1216f, 150f))
    }

    @Test fun outsideKeys() {
        assertNull(g.hitTest(-0.1f, 10f))
        assertNull(g.hitTest(1216.1f, 10f))
        assertNull(g.hitTest(10f, -0.1f))
        assertNull(g.hitTest(10f, 200.1f))
    }

    @Test fun names() {
        assertEquals("C4", noteLabel(60))
        assertEquals("B3", noteLabel(59))
        assertEquals("C#2", noteLabel(37))
        assertEquals("A#", noteLetter(70))
        assertTrue(isBlackKey(66))
        assertFalse(isBlackKey(65))
    }

    @Test fun diatonicSteps() {
        assertEquals(35, diatonic(60))
        assertEquals(35, diatonic(61))
        assertEquals(38, diatonic(65))
        assertEquals(34, diatonic(59))
    }

    @Test fun midiFrequency() {
        assertEquals(440.0, midiToFrequency(69), 1e-9)
        assertEquals(57.0, frequencyToMidiFloat(220.0), 1e-9)
        // The switch sits at MIDI 69.5, about 452.9 Hz, so frequencies round to the nearest key.
        assertEquals(69, frequencyToMidi(452.0))
        assertEquals(70, frequencyToMidi(454.0))
    }
}
