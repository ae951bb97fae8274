package com.welvino.domain

import kotlin.math.pow

/** Human finger name — `finger` is an authored hint: 1 thumb … 5 pinky. */
fun fingerName(finger: Int): String = when (finger) {
    // Any value outside 1..4, including 0, 6 or negatives, reads as "pinky".
    1 -> "thumb"; 2 -> "index finger"; 3 -> "middle finger"; 4 -> "ring finger"; else -> "pinky"
}

/**
 * The MIDI note of [hand]'s [finger] when it's placed at [anchorMidi] (resting on
 * [anchorFinger]). Adjacent fingers are adjacent white keys, so the finger's key is the anchor's white
 * index shifted by how far the finger sits from its anchor (fingers count up rightward on the right hand
 * and leftward on the left).
 */
fun placedFingerMidi(hand: Hand, anchorMidi: Int, anchorFinger: Int, finger: Int): Int {
    // An anchor with no key spec returns the anchor unchanged. A negative white index is treated
    // as 0.
    val wi = KeyboardLayout.spec(anchorMidi)?.whiteIndex?.coerceAtLeast(0) ?: return anchorMidi
    // For example, right thumb (1) on C with finger 3 gives +2, which is E. Left pinky (5)
    // anchored with finger 3 also gives +2, moving rightward.
    val shift = if (hand == Hand.RIGHT) finger - anchorFinger else anchorFinger - finger
    // A finger that would fall past either end of the keyboard sits on the end key instead.
    return KeyboardLayout.whiteMidi((wi + shift).coerceIn(0, KeyboardLayout.whiteCount - 1))
}

/**
 * The guide to actually run: the song's authored [authored] steps when present, otherwise a
 * default one generated from the piece's own first [notes] (see [defaultIntro]). The result
 * is never empty, so a piece always walks through what to play before you play it.
 */
fun resolveIntro(
    authored: List<IntroStep>?,
    hand: HandFilter,
    notes: List<PlayNote>,
): List<IntroStep> = if (authored.isNullOrEmpty()) defaultIntro(hand, notes) else authored

/**
 * Builds a lesson guide for a song that didn't author one: spotlight the first distinct
 * notes of the piece, place the right finger for the opening note, play the opener, then
 * hand over. Every step's letters and finger come from [notes], so the guide can never
 * contradict the score. Empty input still returns one bare step, so a piece is never silent.
 */
fun defaultIntro(hand: HandFilter, notes: List<PlayNote>): List<IntroStep> {
    // Empty input still yields one step, so the guide is never empty.
    if (notes.isEmpty()) return listOf(IntroStep(text = "Your turn"))

    // distinctBy keeps the first occurrence of each pitch in score order. The spotlight shows at
    // most 8 keys.
    val opening = notes.distinctBy { it.midi }.take(8)
    val first = notes.first()
    // The hand the learner is placing/playing — driven by the hand filter.
    val practiced = when (hand) {
        HandFilter.LEFT -> Hand.LEFT
        HandFilter.RIGHT -> Hand.RIGHT
        // With both hands practiced, the opening note's hand decides.
        HandFilter.BOTH -> first.hand
    }
    // With no authored finger, the left hand starts on the pinky and the right on the thumb.
    // Authored values outside 1..5 are clamped.
    val finger = (first.finger ?: if (practiced == Hand.LEFT) 5 else 1).coerceIn(1, 5)
    val sideName = if (practiced == Hand.LEFT) "left" else "right"

    // The step (1) cues stagger by 320 ms, so eight notes end at 2240 ms, and introStepMillis
    // lengthens that step to match.
    return listOf(
        // (1) What's in the piece.
        IntroStep(
            text = "We'll use these notes",
            keys = opening.mapIndexed { i, n ->
                IntroKeyCue(midi = n.midi, color = IntroColor.YELLOW, atMs = i * 320, showName = true)
            },
        ),
        // (2) Where the finger goes to start.
        IntroStep(
            text = "Place your $sideName-hand ${fingerName(finger)} on ${noteLetter(first.midi)}",
            keys = listOf(
                IntroKeyCue(midi = first.midi, color = IntroColor.YELLOW, showName = true),
            ),
            hand = practiced,
            finger = finger,
            anchor = first.midi,
        ),
        // (3) Hear the opener while the finger sits.
        IntroStep(text = "Listen to the opening", demo = true),
        // (4) Your move.
        IntroStep(
            text = "Your turn",
            keys = listOf(IntroKeyCue(midi = first.midi, color = IntroColor.YELLOW, showName = true)),
        ),
    )
}

/* ------------- Demo preview (hear the piece, watch it play in) ------------- */

/** Notes within the first 8 beats of the track (or the first 10 notes when that's fewer than 4), at most 16. */
fun demoSlice(notes: List<PlayNote>): List<PlayNote> {
    if (notes.isEmpty()) return emptyList()
    val start = notes.first().startBeat
    // The bound is inclusive: a note exactly 8 beats after the first is kept. A sparse opening
    // under 4 notes falls back to the first 10 notes.
    val opening = notes.filter { it.startBeat <= start + DEMO_SLICE_BEATS }
    return (if (opening.size >= 4) opening else notes.take(10)).take(DEMO_MAX_NOTES)
}

/** Length of the demo span in beats, reaching just past the last note (holds capped at one beat). */
fun demoSpanBeats(slice: List<PlayNote>): Double {
    // An empty slice gets a 4-beat span.
    if (slice.isEmpty()) return 4.0
    val start = slice.first().startBeat
    // For example, notes at beat 0 and at beat 5 holding 3 beats give a tail of 6. The span is 6 -
    // 0 + 1.2 = 7.2 beats.
    val tail = slice.maxOf { it.startBeat + it.durationBeats.coerceAtMost(1.0) }
    return (tail - start + 1.2).coerceIn(DEMO_SPAN_MIN_BEATS, DEMO_SPAN_MAX_BEATS)
}

/** Wall-clock → slice-relative beat on a fixed demo clock. */
fun demoBeat(elapsedMs: Int, bpm: Int, slice: List<PlayNote>): Double {
    if (slice.isEmpty()) return 0.0
    val base = slice.first().startBeat - DEMO_INTRO_BEATS
    // At 0 ms the clock sits 0.6 beats before the first note. At 120 bpm, 1000 ms advances 2
    // beats.
    return base + elapsedMs / 1000.0 * bpm.coerceIn(40, 168) / 60.0
}

/** Which demo notes sound at [beat] — short clamped holds so every strike reads clearly. */
fun demoSounding(slice: List<PlayNote>, beat: Double): Set<Int> = slice
    .filter { beat >= it.startBeat && beat < it.startBeat + it.durationBeats.coerceIn(DEMO_MIN_DUR, DEMO_MAX_DUR) }
    .map { it.midi }
    .toSet()

/* ------------- Lesson guide pacing (time-driven animation) ------------- */

private const val DEMO_PAD = 400             // ms added after a demo step
/**
 * Milliseconds added when a step shows a hand.
 */
private const val HAND_APPEAR = 1100         // ms added when a step shows a hand

/** Total display time of a step — [bpm] resizes demo steps so a tempo change keeps the final pause. */
fun introStepMillis(step: IntroStep, bpm: Int, demoSpanBeats: Double): Int {
    if (step.demo) {
        val beats = demoSpanBeats.coerceIn(DEMO_SPAN_MIN_BEATS, DEMO_SPAN_MAX_BEATS)
        // This uses the same span and bpm clamps as demoBeat, so the step ends when the preview
        // does. For example, 7.2 beats at 120 bpm gives 3600 ms, plus 400 ms, for 4000 ms.
        return (60_000.0 * beats / bpm.coerceIn(40, 168)).toInt() + DEMO_PAD
    }
    val lastCue = step.keys.maxOfOrNull { it.atMs } ?: 0
    val hand = if (step.hand != null) HAND_APPEAR else 0
    val label = if (step.label?.isNotBlank() == true) 800 else 0
    // Reading-time floor: a fixed time per character, clamped to a sane read time.
    val voiceFloor = (step.text.length * VOICE_MS_PER_CHAR).coerceIn(VOICE_FLOOR_MIN, VOICE_FLOOR_MAX)
    // For example, "Your turn" is 9 × 62 = 558 ms, raised to 1800 ms. A hand step with no cues
    // gives 650 + 1100 = 1750 ms, which also lifts to 1800 ms.
    return maxOf(voiceFloor, lastCue + RELEASE_INTRO_MS + hand + label)
}

fun introHandStartMs(step: IntroStep): Int =
    (step.keys.maxOfOrNull { it.atMs } ?: 0) + HAND_AFTER_SHOW_MS

/** Cubic ease-in-out over 0..1. */
fun easeInOut(t: Float): Float {
    val x = t.coerceIn(0f, 1f)
    // Both branches give 0.5 at x = 0.5, so the curve is continuous.
    return if (x < .5f) 4f * x * x * x else 1f - (-2f * x + 2f).pow(3) / 2f
}

/** Hand glide: 0 = offscreen below, 1 = seated on the anchor key. */
fun introHandSlide(step: IntroStep, elapsedMs: Int): Float =
    if (step.hand == null || step.anchor == null) 0f
    else easeInOut(((elapsedMs - introHandStartMs(step)) / HAND_ARRIVE).coerceIn(0f, 1f))

/** Press depression after the hand arrives: 0 = up, 1 = fully pressed (holds to the end). */
fun introPress(step: IntroStep, elapsedMs: Int): Float =
    if (step.hand == null) 0f
    else ((elapsedMs - (introHandStartMs(step) + 700)) / PRESS_RAMP).coerceIn(0f, 1f)

/** Hand runs before the caption when both are present. */
fun introLabelAlpha(step: IntroStep, elapsedMs: Int): Float {
    // A step with neither a caption nor an arrow never shows a label.
    if (step.label.isNullOrBlank() && step.arrowMidi == null) return 0f
    // With a hand, the caption waits 820 ms, past the 780 ms glide, so it appears after the hand
    // lands.
    val start = introHandStartMs(step) + if (step.hand != null) 820 else 200
    return easeInOut(((elapsedMs - start) / LABEL_REVEAL).coerceIn(0f, 1f))
}

/** Individual key spotlight on the shared sequential trigger timeline (0 before [IntroKeyCue.atMs]). */
fun introKeyAlpha(cue: IntroKeyCue, elapsedMs: Int): Float =
    if (elapsedMs < cue.atMs) 0f else easeInOut(((elapsedMs - cue.atMs) / KEY_REVEAL).coerceIn(0f, 1f))

/** Delay after the last key cue before the hand starts moving. */
private const val HAND_AFTER_SHOW_MS = 280
/** Hand glide-in duration. */
private const val HAND_ARRIVE = 780f
/** Hold after the last key cue before a step may advance. */
private const val RELEASE_INTRO_MS = 650
/**
 * Caption fade-in duration in milliseconds.
 */
private const val LABEL_REVEAL = 520f
/** Key spotlight fade-in. */
private const val KEY_REVEAL = 460f
/**
 * Milliseconds from press start to fully pressed.
 */
private const val PRESS_RAMP = 260f
/**
 * Demo hold bounds in beats, so very short notes still sound and long ones don't blur.
 */
private const val DEMO_MIN_DUR = 0.28
private const val DEMO_MAX_DUR = 0.85
/** How many beats past the first note the demo slice reaches. */
private const val DEMO_SLICE_BEATS = 8
private const val DEMO_MAX_NOTES = 16
/** Lead-in beats before the first demo note. */
private const val DEMO_INTRO_BEATS = 0.6
/** Bounds for the demo span in beats. */
private const val DEMO_SPAN_MIN_BEATS = 2.0
private const val DEMO_SPAN_MAX_BEATS = 10.0
/** Reading pace per character of step text. */
private const val VOICE_MS_PER_CHAR = 62
/**
 * Reading-time bounds in milliseconds: about 29 characters reach the minimum and 123 the maximum.
 */
private const val VOICE_FLOOR_MIN = 1800
private const val VOICE_FLOOR_MAX = 7600
