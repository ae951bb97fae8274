/*
 * Covers the hearing side of the app: YinPitchDetector estimating a note from synthesized audio,
 * PitchStreamTracker turning per-frame estimates and levels into Attack and Release events, the
 * mic prompt and level helpers, and MidiMessageParser turning raw bytes into note callbacks. The
 * tracker tests feed hand-built estimates frame by frame, so every returned event is tied to one
 * exact frame.
 */
package com.welvino.rules

import com.welvino.domain.MicPrompt
import com.welvino.domain.MidiMessageParser
import com.welvino.domain.PitchEstimate
import com.welvino.domain.PitchEvent.Attack
import com.welvino.domain.PitchEvent.Release
import com.welvino.domain.PitchStreamTracker
import com.welvino.domain.YinPitchDetector
import com.welvino.domain.hearsPiano
import com.welvino.domain.micMeterLevel
import com.welvino.domain.micPrompt
import com.welvino.domain.synthesizePiano
import java.util.Random
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HearingRulesTest {
    private val yin = YinPitchDetector(44100)
    /**
     * Cuts 2048 samples of the synthesized note, starting at from, and scales them from the 16-bit
     * range to about -1..1.
     */
    private fun window(midi: Int, from: Int) =
        synthesizePiano(midi).copyOfRange(from, from + 2048).let { s -> FloatArray(s.size) { s[it] / 32768f } }
    private fun est(midi: Int, conf: Double = 0.9) = PitchEstimate(0.0, midi, 0.0, conf)

    @Test fun yinFindsSynthesizedNotes() {
        // Offset 4410 is 0.1 s at 44100 Hz, so the window starts 0.1 s into the note.
        val e = yin.detect(window(57, 4410))!!
        assertEquals(57, e.midiNote)
        assertTrue(abs(e.cents) < 10)
        assertTrue(e.confidence > 0.85)
    }

    @Test fun yinRejectsSilenceNoiseAndShortWindows() {
        assertNull(yin.detect(FloatArray(2048)))
        val r = Random(7)
        // A fixed seed keeps the noise, and so the test, repeatable.
        assertNull(yin.detect(FloatArray(2048) { r.nextFloat() * 2 - 1 }))
        // Fourteen alternating samples form a window too short to yield any estimate.
        assertNull(yin.detect(FloatArray(14) { if (it % 2 == 0) 1f else -1f }))
    }

    @Test fun trackerConfirmsBeforeAttack() {
        val t = PitchStreamTracker()
        // A pitch must appear in two frames in a row before Attack is returned; holding it returns
        // nothing more, and a new pitch again needs two frames.
        assertNull(t.onFrame(est(60), 0.02f))
        assertEquals(Attack(60), t.onFrame(est(60), 0.02f))
        assertNull(t.onFrame(est(60), 0.02f))
        assertNull(t.onFrame(est(62), 0.02f))
        assertEquals(Attack(62), t.onFrame(est(62), 0.02f))
    }

    @Test fun trackerNeedsConsecutiveVoicedFrames() {
        val t = PitchStreamTracker()
        assertNull(t.onFrame(est(60), 0.02f))
        // Each break resets the count: confidence 0.5, level 0.003 or a different pitch. Only the
        // final two clean frames at 60 produce Attack.
        assertNull(t.onFrame(est(60, 0.5), 0.02f))
        assertNull(t.onFrame(est(60), 0.02f))
        assertNull(t.onFrame(est(60), 0.003f))
        assertNull(t.onFrame(est(60), 0.02f))
        assertNull(t.onFrame(est(62), 0.02f))
        assertNull(t.onFrame(est(60), 0.02f))
        assertEquals(Attack(60), t.onFrame(est(60), 0.02f))
    }

    @Test fun trackerReStrikeAboveFloor() {
        val t = PitchStreamTracker()
        t.onFrame(est(60), 0.02f)
        assertEquals(Attack(60), t.onFrame(est(60), 0.02f))
        // A rising level (0.028, then 0.0295) gives no new Attack; the level dropping to 0.01 and
        // rising to 0.016 does.
        assertNull(t.onFrame(est(60), 0.028f))
        assertNull(t.onFrame(est(60), 0.0295f))
        assertNull(t.onFrame(est(60), 0.01f))
        assertEquals(Attack(60), t.onFrame(est(60), 0.016f))
    }

    @Test fun trackerReleasesAfterSilentFrames() {
        val t = PitchStreamTracker()
        // Silence before any note produces no Release.
        assertNull(t.onFrame(null, 0f))
        assertNull(t.onFrame(null, 0f))
        assertNull(t.onFrame(null, 0f))
        t.onFrame(est(60), 0.02f)
        t.onFrame(est(60), 0.02f)
        // After an attack, a null frame, a frame at level 0.001 and a frame at confidence 0.2 in a
        // row produce Release on the third.
        assertNull(t.onFrame(null, 0f))
        assertNull(t.onFrame(est(60), 0.001f))
        assertEquals(Release, t.onFrame(est(60, 0.2), 0.02f))
        assertNull(t.onFrame(null, 0f))
        // After a release, a new Attack again needs two voiced frames.
        assertNull(t.onFrame(est(60), 0.02f))
        assertEquals(Attack(60), t.onFrame(est(60), 0.02f))
    }

    @Test fun micPermissionPrompt() {
        // Hidden whenever the first flag is false or the second true; otherwise Ask when the third
        // is false or the fourth true, and Settings in the one remaining case shown.
        assertEquals(MicPrompt.Hidden, micPrompt(false, false, true, false))
        assertEquals(MicPrompt.Hidden, micPrompt(true, true, true, false))
        assertEquals(MicPrompt.Ask, micPrompt(true, false, false, false))
        assertEquals(MicPrompt.Ask, micPrompt(true, false, true, true))
        assertEquals(MicPrompt.Settings, micPrompt(true, false, true, false))
    }

    @Test fun micLevels() {
        // The hearsPiano threshold lies between 0.0034 and 0.0035; micMeterLevel maps 0.03 to 0.5
        // and clamps its result to 0..1.
        assertTrue(hearsPiano(0.0035f))
        assertFalse(hearsPiano(0.0034f))
        assertEquals(0.5f, micMeterLevel(0.03f), 1e-6f)
        assertEquals(1f, micMeterLevel(0.2f), 0f)
        assertEquals(0f, micMeterLevel(-0.1f), 0f)
    }

    /**
     * Collects each callback as (note, on, velocity); offset and count pick the slice of the byte
     * array that is pushed.
     */
    private fun midi(vararg b: Int, offset: Int = 0, count: Int = b.size - offset): List<Triple<Int, Boolean, Int>> {
        val out = mutableListOf<Triple<Int, Boolean, Int>>()
        MidiMessageParser { n, on, v -> out += Triple(n, on, v) }
            .push(ByteArray(b.size) { b[it].toByte() }, offset, count)
        return out
    }

    @Test fun midiNotes() {
        assertEquals(listOf(Triple(60, true, 100)), midi(0x90, 60, 100))
        assertEquals(listOf(Triple(60, false, 64)), midi(0x80, 60, 64))
        // Note-on with velocity 0 is reported as an off; the channel in the low nibble (0x9F,
        // 0x85) is ignored.
        assertEquals(listOf(Triple(60, false, 0)), midi(0x90, 60, 0))
        assertEquals(listOf(Triple(61, true, 5), Triple(61, false, 0)), midi(0x9F, 61, 5, 0x85, 61, 0))
    }

    @Test fun midiSkipsOtherMessages() {
        // Data bytes that follow a complete message without a new status byte (62, 9 here) produce
        // nothing.
        assertEquals(listOf(Triple(60, true, 9)), midi(0x90, 60, 9, 62, 9))
        assertEquals(listOf(Triple(64, true, 9)), midi(0xF0, 1, 2, 0xF7, 0x90, 64, 9))
        // Without a closing 0xF7, the note-on after the system-exclusive start is ignored too.
        assertEquals(listOf<Any>(), midi(0xF0, 1, 0x90, 64, 9))
        assertEquals(listOf(Triple(64, true, 9)), midi(0xF8, 0xFE, 0x90, 64, 9))
        // Control change, program change and tune request are skipped along with their data bytes,
        // leaving the note-on intact.
        assertEquals(listOf(Triple(64, true, 9)), midi(0xB0, 7, 100, 0xC0, 5, 0xF6, 0x90, 64, 9))
    }

    @Test fun midiTruncatedAndRanges() {
        // An incomplete message emits nothing, whether it ends the buffer or comes before the
        // slice.
        assertEquals(listOf<Any>(), midi(0x90, 60))
        assertEquals(listOf(Triple(60, true, 1)), midi(0x90, 60, 1, 0x90, 62))
        assertEquals(listOf(Triple(62, true, 2)), midi(0x90, 60, 1, 0x90, 62, 2, offset = 3))
        assertEquals(listOf<Any>(), midi(0x90, 60, 1, 0x90, 62, 2, offset = 3, count = 2))
        // A count past the array's end still yields the complete message.
        assertEquals(listOf(Triple(60, true, 1)), midi(0x90, 60, 1, count = 99))
    }
}
