/*
 * Scores a practice attempt against a sorted list of target notes, keeping per-note hit and missed
 * flags and a wrong-press counter. Callers pass key presses to onNote. In TIMED mode they also
 * call advance as the clock moves, so that late notes become misses. expectedIndices tells the
 * display which notes to highlight. Once isDone latches, presses are ignored, and score combines
 * the note count, hits and wrong presses.
 */
package com.welvino.domain

import kotlin.math.abs

/**
 * 演奏判定：给目标音与命中窗口，跟踪每个音的 [NoteStatus]、计错。
 *
 * - **WAIT**（等待）：只接受当前步里未命中的同 MIDI 音，其余音记一次错（Miss）。
 * - **TIMED**（按时）：命中窗内按 MIDI 就近命中；开始前过早的音忽略，
 *   过了窗口仍未弹的音由 [advance] 记为漏音。
 */
class PlayJudge(
    source: List<PlayNote>,
    private val mode: PlayMode,
    val hitWindow: Double = windowFor(source),
) {
    /** 按 (startBeat, midi) 排序的目标音序。 */
    val notes: List<PlayNote> = source.sortedWith(compareBy({ it.startBeat }, { it.midi }))

    /**
     * These flags are indexed like notes. A note is never both hit and missed, because every
     * judging path skips notes already judged.
     */
    private val hit = BooleanArray(this.notes.size)
    private val missed = BooleanArray(this.notes.size)

    /** 错音次数。 */
    private var wrongCount = 0

    /** 所有音判定完毕（全部命中，或 TIMED 下命中/漏掉）后为 true。 */
    var isDone = false
        private set

    /** 当前期望弹奏的音索引；完成时为空。 */
    fun expectedIndices(beat: Double): List<Int> {
        if (notes.isEmpty() || isDone) return emptyList()
        if (mode == PlayMode.WAIT) return currentStep()
        // A TIMED note is shown from one beat plus hitWindow before its start until its window
        // closes; with hitWindow 0.4 and start 4.0, it is shown from beat 2.6 through 4.4.
        return notes.indices.filter {
            !hit[it] && !missed[it] &&
                beat >= notes[it].startBeat - hitWindow - 1.0 &&
                beat <= notes[it].startBeat + hitWindow
        }
    }

    /** 判定一次按键：命中、错音或忽略。 */
    fun onNote(midi: Int, beat: Double): JudgeOutcome {
        if (isDone || notes.isEmpty()) return JudgeOutcome.Ignored
        if (mode == PlayMode.TIMED) {
            // 开始前过早的按键不计。
            if (beat < -hitWindow) return JudgeOutcome.Ignored
        }
        val outcome = if (mode == PlayMode.WAIT) wait(midi) else timed(midi, beat)
        // Only the all-hit case completes the attempt here. TIMED completion that includes misses
        // is detected in advance.
        if (notes.indices.all { hit[it] }) isDone = true
        return outcome
    }

    /**
     * 推进时钟（仅 TIMED）：把已过命中窗仍未弹的音记为漏音。
     *
     * @return 本轮新判的漏音索引。
     */
    fun advance(beat: Double): List<Int> {
        if (mode != PlayMode.TIMED || notes.isEmpty()) return emptyList()
        val newly = ArrayList<Int>()
        for (i in notes.indices) {
            if (hit[i] || missed[i]) continue
            // The window is strict: with start 2.0 and window 0.3, beat 2.3 is still open, and
            // beat 2.31 marks the note missed.
            if (beat > notes[i].startBeat + hitWindow) { missed[i] = true; newly.add(i) }
        }
        if (notes.indices.all { hit[it] || missed[it] }) isDone = true
        return newly
    }

    fun status(index: Int): NoteStatus = when {
        hit[index] -> NoteStatus.HIT
        missed[index] -> NoteStatus.MISSED
        else -> NoteStatus.PENDING
    }

    fun correctCount(): Int = hit.count { it }
    fun missedCount(): Int = missed.count { it }
    fun wrongCount(): Int = wrongCount
    fun score(): ScoreResult = scoreAttempt(notes.size, correctCount(), wrongCount)

    /** WAIT 下一步：第一个未命中音起，同拍（容差内）的未命中音。 */
    private fun currentStep(): List<Int> {
        // WAIT never marks notes missed, so the first unhit note always starts the current step.
        val first = notes.indices.firstOrNull { !hit[it] } ?: return emptyList()
        val beat = notes[first].startBeat
        // 拍差在此容差内视为同一步（和弦）。
        val eps = 0.02
        val out = ArrayList<Int>()
        for (i in first until notes.size) {
            // Because notes are sorted by startBeat, the first note outside the 0.02-beat
            // tolerance ends the chord.
            if (abs(notes[i].startBeat - beat) > eps) break
            if (!hit[i]) out.add(i)
        }
        return out
    }

    private fun wait(midi: Int): JudgeOutcome {
        val step = currentStep()
        // 只接受当前步里未命中的同 MIDI，否则记错
        if (step.any { notes[it].midi == midi }) {
            // If a step holds the same MIDI twice, one press hits the earliest unhit copy.
            val idx = step.first { notes[it].midi == midi }
            hit[idx] = true
            return JudgeOutcome.Hit(idx)
        }
        wrongCount++
        return JudgeOutcome.Miss(midi)
    }

    /** TIMED：命中窗内取拍差最小的同 MIDI 未判定音；否则在乐曲范围内记错，范围外忽略。 */
    private fun timed(midi: Int, beat: Double): JudgeOutcome {
        var best = -1
        var bd = Double.MAX_VALUE
        for (i in notes.indices) {
            if (hit[i] || missed[i]) continue
            if (notes[i].midi != midi) continue
            val d = abs(beat - notes[i].startBeat)
            // When two notes are equally distant, the earlier index wins because the comparison is
            // strict.
            if (d <= hitWindow && d < bd) { bd = d; best = i }
        }
        if (best >= 0) { hit[best] = true; return JudgeOutcome.Hit(best) }
        val last = notes.last().startBeat
        // Unmatched presses from -hitWindow up to the last note's window count as wrong, and
        // presses after that are ignored.
        if (beat >= -hitWindow && beat <= last + hitWindow) {
            wrongCount++
            return JudgeOutcome.Miss(midi)
        }
        return JudgeOutcome.Ignored
    }

    companion object {
        /**
         * 命中窗 = 最小音符间隔（>0.04 拍）×0.49，夹到 [0.16, 0.42]；
         * 音数不足或无有效间隔时为 0.4。
         */
        fun windowFor(notes: List<PlayNote>): Double {
            // For example, starts of 0, 0.5 and 1.0 give a minimum gap of 0.5 and a window of
            // 0.245. Gaps of 0.04 or less (chords) are skipped, and a single 2-beat gap gives
            // 0.98, which is clamped to 0.42.
            if (notes.size < 2) return 0.4
            val sorted = notes.sortedBy { it.startBeat }
            var minGap = Double.POSITIVE_INFINITY
            for (k in 1 until sorted.size) {
                val g = sorted[k].startBeat - sorted[k - 1].startBeat
                if (g > 0.04) minGap = minOf(minGap, g)
            }
            return if (minGap == Double.POSITIVE_INFINITY) 0.4 else (minGap * 0.49).coerceIn(0.16, 0.42)
        }
    }
}
