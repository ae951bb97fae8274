/*
 * Pins the rules behind lesson intros: defaultIntro derives four steps from a lesson's notes,
 * resolveIntro prefers authored steps, and the demo step plays a slice of notes against its own
 * beat clock. The per-step animation functions take a step and elapsed milliseconds and return a
 * fraction from 0 to 1 for the hand's slide, the press, the label and each key's fade-in.
 * introStepMillis sets how long each step lasts.
 */
package com.welvino.rules

import com.welvino.domain.Hand
import com.welvino.domain.HandFilter
import com.welvino.domain.IntroColor
import com.welvino.domain.IntroKeyCue
import com.welvino.domain.IntroStep
import com.welvino.domain.PlayNote
import com.welvino.domain.defaultIntro
import com.welvino.domain.demoBeat
import com.welvino.domain.demoSlice
import com.welvino.domain.demoSounding
import com.welvino.domain.demoSpanBeats
import com.welvino.domain.introHandSlide
import com.welvino.domain.introKeyAlpha
import com.welvino.domain.introLabelAlpha
import com.welvino.domain.introPress
import com.welvino.domain.introStepMillis
import com.welvino.domain.placedFingerMidi
import com.welvino.domain.resolveIntro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class IntroRulesTest {
    /**
     * Builds a one-beat right-hand note unless told otherwise.
     */
    private fun n(midi: Int, beat: Double, len: Double = 1.0, hand: Hand = Hand.RIGHT, finger: Int? = null) =
        PlayNote(midi, beat, len, hand, finger)
    /**
     * Compares as doubles within 1e-6, so Int and Double results can share one helper.
     */
    private fun eq(exp: Number, act: Number) = assertEquals(exp.toDouble(), act.toDouble(), 1e-6)
    private val r = Hand.RIGHT
    private val l = Hand.LEFT

    @Test fun defaultIntroEmptyNotes() {
        // With no notes the intro is a single "Your turn" step.
        assertEquals(listOf(IntroStep(text = "Your turn")), defaultIntro(HandFilter.BOTH, emptyList()))
    }

    @Test fun defaultIntroSteps() {
        val ns = (0 until 10).map { n(60 + it, it.toDouble()) } + n(60, 11.0)
        val s = defaultIntro(HandFilter.RIGHT, listOf(n(62, 0.0), n(62, 1.0)) + ns)
        // The first step lists distinct pitches in order of first appearance, capped at eight: 62,
        // then 60 to 67 without the repeated 62.
        assertEquals(listOf(62, 60, 61, 63, 64, 65, 66, 67), s[0].keys.map { it.midi })
        // The eighth key's cue comes at 2240 ms.
        assertEquals(IntroKeyCue(67, IntroColor.YELLOW, 2240, true), s[0].keys[7])
        assertEquals("Place your right-hand thumb on D", s[1].text)
        assertEquals(listOf(IntroKeyCue(62, showName = true)), s[1].keys)
        // The placing step puts the right thumb, finger 1, on the first note and anchors the hand
        // there.
        assertEquals(Triple(r, 1, 62), Triple(s[1].hand, s[1].finger, s[1].anchor))
        assertTrue(s[2].demo)
        // The last step repeats the first note's key under "Your turn".
        assertEquals(IntroStep("Your turn", listOf(IntroKeyCue(62, showName = true))), s[3])
    }

    @Test fun defaultIntroHandAndFinger() {
        // Under BOTH, the first note's hand is used; with no finger given, a left hand is placed
        // with its pinky, finger 5.
        val both = defaultIntro(HandFilter.BOTH, listOf(n(48, 0.0, hand = l), n(60, 0.0)))[1]
        assertEquals("Place your left-hand pinky on C", both.text)
        assertEquals(l to 5, both.hand to both.finger)
        val filtered = defaultIntro(HandFilter.LEFT, listOf(n(64, 0.0, finger = 3)))[1]
        assertEquals("Place your left-hand middle finger on E", filtered.text)
        // An authored finger is kept when in range and clamped otherwise: 9 becomes 5 and 0
        // becomes 1.
        assertEquals(5, defaultIntro(HandFilter.RIGHT, listOf(n(64, 0.0, finger = 9)))[1].finger)
        assertEquals(1, defaultIntro(HandFilter.RIGHT, listOf(n(64, 0.0, finger = 0)))[1].finger)
    }

    @Test fun resolveIntroPrefersAuthored() {
        val authored = listOf(IntroStep("Hi"))
        // Authored steps are returned as the same list instance, not a copy.
        assertSame(authored, resolveIntro(authored, HandFilter.BOTH, listOf(n(60, 0.0))))
        assertEquals(4, resolveIntro(emptyList(), HandFilter.BOTH, listOf(n(60, 0.0))).size)
    }

    @Test fun placedFinger() {
        // The thumb on 60 and the left pinky on 60 both put finger 3 on 64; anchors of 84 for the
        // right hand, 36 for the left, and 30 return the anchor itself.
        assertEquals(64, placedFingerMidi(r, 60, 1, 3))
        assertEquals(64, placedFingerMidi(l, 60, 5, 3))
        assertEquals(62, placedFingerMidi(r, 61, 1, 2))
        assertEquals(84, placedFingerMidi(r, 84, 1, 5))
        assertEquals(36, placedFingerMidi(l, 36, 1, 5))
        assertEquals(30, placedFingerMidi(r, 30, 1, 5))
    }

    @Test fun demoSliceRules() {
        assertEquals(emptyList<PlayNote>(), demoSlice(emptyList()))
        val dense = listOf(n(60, 1.0), n(62, 2.0), n(64, 3.0), n(65, 9.0), n(67, 9.5))
        // The note at beat 9.5 is cut from the slice while the earlier four stay.
        assertEquals(listOf(60, 62, 64, 65), demoSlice(dense).map { it.midi })
        val sparse = (0 until 12).map { n(40 + it, it * 10.0) }
        // Twelve notes ten beats apart give a slice of 10, and twenty quarter-beat notes give 16.
        assertEquals(10, demoSlice(sparse).size)
        assertEquals(16, demoSlice((0 until 20).map { n(40 + it, it * 0.25) }).size)
    }

    @Test fun demoSpan() {
        eq(4.0, demoSpanBeats(emptyList()))
        // Empty gives 4 beats; notes ending at beat 8 give 7.2; a note ending at 0.1 gives 2; one
        // ending at 13 gives 10.
        eq(7.2, demoSpanBeats(listOf(n(60, 0.0), n(62, 5.0, 3.0))))
        eq(2.0, demoSpanBeats(listOf(n(60, 0.0, 0.1))))
        eq(10.0, demoSpanBeats(listOf(n(60, 0.0), n(62, 12.0))))
    }

    @Test fun demoClock() {
        val s = listOf(n(60, 2.0))
        eq(0.0, demoBeat(500, 120, emptyList()))
        // The clock starts 0.6 beats before the first note (1.4 for a note at 2); at 120 bpm, 1000
        // ms moves it 2 beats, to 3.4.
        eq(1.4, demoBeat(0, 120, s))
        eq(3.4, demoBeat(1000, 120, s))
        eq(4.2, demoBeat(1000, 300, s))
        eq(2.066666, demoBeat(1000, 20, s))
    }

    @Test fun demoSoundingHolds() {
        val s = listOf(n(60, 1.0, 0.1), n(64, 1.0, 4.0))
        // A 0.1-beat note at beat 1 still sounds at 1.27 but not at 1.28; a 4-beat note stops
        // between 1.84 and 1.85.
        assertEquals(emptySet<Int>(), demoSounding(s, 0.99))
        assertEquals(setOf(60, 64), demoSounding(s, 1.27))
        assertEquals(setOf(64), demoSounding(s, 1.28))
        assertEquals(setOf(64), demoSounding(s, 1.84))
        assertEquals(emptySet<Int>(), demoSounding(s, 1.85))
    }

    @Test fun stepMillis() {
        val demo = IntroStep("x", demo = true)
        // A demo step's length depends on its span and tempo: 7.2 beats give 4000 ms at 120 bpm,
        // 20 beats give 5400, and 7.2 beats at 300 bpm give 2971.
        assertEquals(4000, introStepMillis(demo, 120, 7.2))
        assertEquals(5400, introStepMillis(demo, 120, 20.0))
        assertEquals(2971, introStepMillis(demo, 300, 7.2))
        assertEquals(1800, introStepMillis(IntroStep("Your turn"), 120, 0.0))
        assertEquals(1800, introStepMillis(IntroStep("Hi", hand = r), 120, 0.0))
        val cued = IntroStep("Hi", keys = listOf(IntroKeyCue(60, atMs = 2240), IntroKeyCue(62)))
        // A step with a hand alone lasts 1800 ms like plain text; key cues up to 2240 ms raise it
        // to 2890, and adding a hand with a label raises it to 4790.
        assertEquals(2890, introStepMillis(cued, 120, 0.0))
        assertEquals(4790, introStepMillis(cued.copy(hand = r, label = "L"), 120, 0.0))
        // A blank label adds no time.
        assertEquals(2890, introStepMillis(cued.copy(label = " "), 120, 0.0))
        // Long text stretches the step: 200 characters give 7600 ms.
        assertEquals(7600, introStepMillis(IntroStep("a".repeat(200)), 120, 0.0))
    }

    private val seat = IntroStep("t", listOf(IntroKeyCue(60, atMs = 320)), hand = r, anchor = 60, label = "L")

    @Test fun handGlideAndPress() {
        // The hand slides from 600 to 1380 ms, halfway at 990; with no anchor it never moves.
        eq(0, introHandSlide(seat, 600))
        eq(0.5, introHandSlide(seat, 990))
        eq(1, introHandSlide(seat, 1380))
        eq(0, introHandSlide(seat.copy(anchor = null), 5000))
        // The press starts after 1300 ms, is half done at 1430 and stays full; with no hand there
        // is no press.
        eq(0, introPress(seat, 1300))
        eq(0.5, introPress(seat, 1430))
        eq(1, introPress(seat, 9000))
        eq(0, introPress(seat.copy(hand = null), 9000))
    }

    @Test fun labelAndKeyReveal() {
        // The label fades in from 1420 to 1940 ms; a step with only an arrow is already half
        // visible at 1060, and a blank label stays hidden.
        eq(0, introLabelAlpha(seat, 1420))
        eq(0.5, introLabelAlpha(seat, 1680))
        eq(1, introLabelAlpha(seat, 1940))
        val arrow = seat.copy(hand = null, label = null, arrowMidi = 62)
        eq(0.5, introLabelAlpha(arrow, 1060))
        eq(0, introLabelAlpha(seat.copy(label = " "), 9000))
        val cue = IntroKeyCue(60, atMs = 320)
        // The cue stays hidden before its atMs of 320 and is fully shown by 780; the values at 435
        // and 665 show the fade does not follow a straight line.
        eq(0, introKeyAlpha(cue, 319))
        eq(0.0625, introKeyAlpha(cue, 435))
        eq(0.9375, introKeyAlpha(cue, 665))
        eq(1, introKeyAlpha(cue, 780))
    }
}
