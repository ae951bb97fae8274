/*
 * Converts MIDI note numbers into sharp-spelled names, black-key flags, white-key indices and
 * frequencies (A4 = 69 = 440 Hz), and sizes and places staff drawing in pixels, so that pitch
 * detection, synthesis and notation all share one pitch scale.
 */
package com.welvino.domain

import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/** 音高类 → 音名（升号写法）。 */
private val PITCH_NAMES = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

/** 黑键所在的音高类。 */
private val BLACK_PITCH_CLASSES = setOf(1, 3, 6, 8, 10)

/** pitch class → 全音计数（diatonic）：7 白键循环。 */
private val SEMITONE_TO_DIATONIC = intArrayOf(0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6)

/** MIDI 音高类（pitchClass = midi mod 12）→ 是否黑键。 */
fun isBlackKey(midi: Int): Boolean = midi.mod(12) in BLACK_PITCH_CLASSES

/** 音名加八度（升号写法），如 "C#4"。 */
fun noteLabel(midi: Int): String {
    val pc = midi.mod(12)
    val name = PITCH_NAMES[pc]
    // MIDI octave numbering puts middle C (60) in octave 4: 60 / 12 - 1 = 4 gives "C4", and 61
    // gives "C#4".
    val octave = midi / 12 - 1
    return "$name$octave"
}

/** 仅音名（无八度）。 */
fun noteLetter(midi: Int): String = PITCH_NAMES[midi.mod(12)]

/** 把拍位置换算到谱面横坐标（以光标位置为基准）。 */
fun readingStaffX(cursorX: Float, pixelsPerBeat: Float, startBeat: Double, visualBeat: Double): Float {
    // Notes earlier than the visual beat land left of the cursor; for example, cursorX 100, 40 px
    // per beat, startBeat 3 and visualBeat 2 give x = 140.
    return cursorX + (((startBeat - visualBeat) * pixelsPerBeat).toFloat())
}

/** 按可用高度求谱线间距：大谱表占 14.5 个间距，单谱表占 8 个，留 6% 余量。 */
fun fittedStaffSpace(heightPx: Float, grand: Boolean): Float {
    // This guard keeps the spacing at 1 or more, so callers never get a zero or negative staff
    // space from a collapsed view.
    if (heightPx <= 1f) return 1f
    val units = if (grand) 14.5f else 8f
    // For example, a height of 290 on a grand staff gives 290 × 0.94 / 14.5 ≈ 18.8 px per space.
    return (heightPx * 0.94f) / units
}

/** 全音阶序号（每八度 7 个白键）。 */
fun diatonic(midi: Int): Int = (midi / 12) * 7 + SEMITONE_TO_DIATONIC[midi.mod(12)]

/** MIDI → 频率（A4=69=440Hz）。 */
fun midiToFrequency(midi: Int): Double = 440.0 * 2.0.pow((midi - 69) / 12.0)

/** 频率 → 浮点 MIDI。 */
fun frequencyToMidiFloat(frequencyHz: Double): Double =
    69.0 + 12.0 * log2(frequencyHz / 440.0)

/** 频率 → 最近整数 MIDI。 */
fun frequencyToMidi(frequencyHz: Double): Int = frequencyToMidiFloat(frequencyHz).roundToInt()
