/*
 * Checks the play judge, scoring, streaks and the per-piece setting rules. PlayJudge takes presses
 * through onNote and clock time through advance. It answers Hit with a note index, Miss with the
 * pressed pitch, or Ignored, and tracks each note's status plus the wrong and missed counts. In
 * WAIT mode the press time is not checked and the judge steps through pending notes in beat order.
 * In TIMED mode a press must land within hitWindow beats of a note, and advance marks notes missed
 * once their window has passed.
 */
package com.welvino.rules

import com.welvino.domain.Hand
import com.welvino.domain.HandFilter
import com.welvino.domain.InputMode
import com.welvino.domain.JudgeOutcome.Hit
import com.welvino.domain.JudgeOutcome.Ignored
import com.welvino.domain.JudgeOutcome.Miss
import com.welvino.domain.NoteStatus
import com.welvino.domain.PlayJudge
import com.welvino.domain.PlayMode
import com.welvino.domain.PlayNote
import com.welvino.domain.ScoreResult
import com.welvino.domain.ScoreView
import com.welvino.domain.handForPiece
import com.welvino.domain.inputForSession
import com.welvino.domain.modeForPiece
import com.welvino.domain.scoreAttempt
import com.welvino.domain.tempoForPiece
import com.welvino.domain.updatedStreak
import com.welvino.domain.viewForPiece
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayingRulesTest {
    private fun n(midi: Int, beat: Double) = PlayNote(midi, beat, 1.0, Hand.RIGHT)
    private fun wait(vararg ns: PlayNote) = PlayJudge(ns.toList(), PlayMode.WAIT)
    /**
     * The third argument sets a hit window of 0.3 beats, which the timed edges below (0.3 in, 0.31
     * out) rely on.
     */
    private fun timed(vararg ns: PlayNote) = PlayJudge(ns.toList(), PlayMode.TIMED, 0.3)
    private fun stars(e: Int, c: Int, w: Int = 0) = scoreAttempt(e, c, w).stars

    @Test fun waitStepsInSortedOrder() {
        val j = wait(n(62, 1.0), n(60, 0.0))
        // Notes are sorted by beat, so index 0 is MIDI 60 at beat 0 even though it was passed
        // second.
        assertEquals(listOf(0), j.expectedIndices(0.0))
        // A wrong press counts toward wrongCount but leaves the expected note pending.
        assertEquals(Miss(62), j.onNote(62, 1.0))
        assertEquals(NoteStatus.PENDING, j.status(1))
        assertEquals(Hit(0), j.onNote(60, 9.0))
        assertEquals(listOf(1), j.expectedIndices(0.0))
        assertFalse(j.isDone)
        assertEquals(Hit(1), j.onNote(62, 0.0))
        assertTrue(j.isDone)
        assertEquals(Ignored, j.onNote(62, 0.0))
        assertEquals(listOf<Int>(), j.expectedIndices(0.0))
        assertEquals(1 to 0, j.wrongCount() to j.missedCount())
    }

    @Test fun waitChordWithinTolerance() {
        val j = wait(n(60, 0.0), n(64, 0.02), n(67, 0.05))
        // Pending notes within a small tolerance of the earliest one form a chord: 0.02 joins and
        // 0.05 does not. Chord notes may be hit in any order.
        assertEquals(listOf(0, 1), j.expectedIndices(0.0))
        assertEquals(Hit(1), j.onNote(64, 0.0))
        assertEquals(listOf(0), j.expectedIndices(0.0))
        assertEquals(Miss(67), j.onNote(67, 0.0))
    }

    @Test fun waitDuplicatePitchesHitInTurn() {
        val j = wait(n(60, 0.0), n(60, 0.0))
        assertEquals(Hit(0), j.onNote(60, 0.0))
        // Equal pitches at one beat are consumed in index order.
        assertEquals(Hit(1), j.onNote(60, 0.0))
        assertTrue(j.isDone)
    }

    @Test fun timedEarlyPressesIgnored() {
        val j = timed(n(60, 0.0), n(62, 2.0))
        assertEquals(Ignored, j.onNote(61, -0.31))
        // Before the first window opens, every press is Ignored, right key or wrong, and none
        // counts as wrong. The window edge at -0.3 is inclusive.
        assertEquals(Ignored, j.onNote(60, -0.31))
        assertEquals(0, j.wrongCount())
        assertEquals(Hit(0), j.onNote(60, -0.3))
    }

    @Test fun timedNearestNoteInWindow() {
        val j = timed(n(60, 0.0), n(60, 0.5), n(60, 1.0), n(60, 1.5))
        // At 0.3, both note 0 (0.3 away) and note 1 (0.2 away) are in range, and the nearer one
        // wins. At 1.25, notes 2 and 3 tie and the earlier one wins.
        assertEquals(Hit(1), j.onNote(60, 0.3))
        assertEquals(Hit(2), j.onNote(60, 1.25))
        // At 0.7, only notes already hit or notes beyond the window remain, so the press is wrong.
        // onNote does not mark note 0 missed.
        assertEquals(Miss(60), j.onNote(60, 0.7))
        assertEquals(NoteStatus.PENDING, j.status(0))
    }

    @Test fun timedMissesPastWindow() {
        val j = timed(n(60, 0.0), n(62, 4.0))
        // advance returns only the newly missed indices. 0.31 passes 0.0 + 0.3, while 4.3 is still
        // on note 1's inclusive edge.
        assertEquals(listOf(0), j.advance(0.31))
        assertEquals(listOf<Int>(), j.advance(4.3))
        assertFalse(j.isDone)
        // A pitch whose note was already missed can no longer hit it, so the press counts as
        // wrong.
        assertEquals(Miss(60), j.onNote(60, 0.1))
        assertEquals(listOf(1), j.advance(4.31))
        assertEquals(NoteStatus.MISSED, j.status(1))
        assertTrue(j.isDone)
        assertEquals(2, j.missedCount())
        // In WAIT mode advance misses nothing, however late the time.
        assertEquals(listOf<Int>(), wait(n(60, 0.0)).advance(9.0))
    }

    @Test fun timedWrongKeysOnlyWithinPiece() {
        val j = timed(n(60, 0.0), n(62, 2.0))
        // Wrong keys count until the last note's window closes at 2.0 + 0.3; after that, presses
        // are Ignored.
        assertEquals(Miss(70), j.onNote(70, 2.3))
        assertEquals(Ignored, j.onNote(70, 2.31))
        assertEquals(1, j.wrongCount())
    }

    @Test fun timedExpectedWindow() {
        val j = timed(n(60, 4.0))
        assertEquals(listOf<Int>(), j.expectedIndices(2.69))
        // The note at 4.0 is expected from 1.3 beats before it to 0.3 beats after, with both ends
        // inclusive.
        assertEquals(listOf(0), j.expectedIndices(2.7))
        assertEquals(listOf(0), j.expectedIndices(4.3))
        assertEquals(listOf<Int>(), j.expectedIndices(4.31))
    }

    @Test fun emptyPieceIgnoresPresses() {
        val j = wait()
        assertEquals(Ignored, j.onNote(60, 0.0))
        assertEquals(listOf<Int>(), j.expectedIndices(0.0))
    }

    @Test fun windowFor() {
        assertEquals(0.4, PlayJudge.windowFor(listOf(n(60, 0.0))), 1e-9)
        assertEquals(0.4, PlayJudge.windowFor(listOf(n(60, 0.0), n(64, 0.04))), 1e-9)
        // A pair 0.04 apart gives the same 0.4 as a lone note. Adding onsets at 0.54 and 2.0
        // brings it to 0.245, the same value a lone 0.5 gap gives below. A gap of 1.0 gives 0.42
        // and a gap of 0.25 gives 0.16.
        assertEquals(0.245, PlayJudge.windowFor(listOf(n(60, 0.0), n(64, 0.04), n(62, 0.54), n(62, 2.0))), 1e-9)
        assertEquals(0.42, PlayJudge.windowFor(listOf(n(60, 0.0), n(62, 1.0))), 1e-9)
        assertEquals(0.16, PlayJudge.windowFor(listOf(n(60, 0.0), n(62, 0.25))), 1e-9)
        // Without a window argument, a TIMED judge takes hitWindow from windowFor, and notes
        // passed out of order give the same result.
        assertEquals(0.245, PlayJudge(listOf(n(62, 0.5), n(60, 0.0)), PlayMode.TIMED).hitWindow, 1e-9)
    }

    @Test fun starBounds() {
        // Stars follow correct / expected: 0.9 gives 3, 0.75 gives 2 and 0.5 gives 1. The values
        // 0.89, 0.74 and 0.49 each fall one step below.
        assertEquals(3, stars(10, 9))
        assertEquals(2, stars(100, 89))
        assertEquals(2, stars(4, 3))
        assertEquals(1, stars(100, 74))
        assertEquals(1, stars(2, 1))
        assertEquals(0, stars(100, 49))
    }

    @Test fun wrongCapOnlyDropsThreeStars() {
        // Up to 3 wrong presses keep three stars, and a fourth drops a perfect run to 2. Wrong
        // presses do not lower a 50% run below its 1 star.
        assertEquals(3, stars(20, 20, 3))
        assertEquals(2, stars(20, 20, 4))
        assertEquals(1, stars(20, 10, 20))
    }

    @Test fun scoreClampsAndEmptyPiece() {
        // With nothing expected, the result is full accuracy and three stars with all counts 0.
        // Correct is clamped to expected, and a negative wrong count is clamped to 0.
        assertEquals(ScoreResult(1f, 3, 0, 0, 0), scoreAttempt(0, 5, 5))
        assertEquals(ScoreResult(1f, 3, 4, 0, 4), scoreAttempt(4, 9, -2))
        assertEquals(0.5f, scoreAttempt(4, 2, 0).accuracy)
    }

    @Test fun streak() {
        // A last day of -1 starts the streak at 1. The same day keeps the streak but lifts 0 to 1.
        // The next day adds 1, and a gap of two days resets the streak to 1.
        assertEquals(1, updatedStreak(5, -1, 10))
        assertEquals(5, updatedStreak(5, 10, 10))
        assertEquals(1, updatedStreak(0, 10, 10))
        assertEquals(6, updatedStreak(5, 10, 11))
        assertEquals(1, updatedStreak(0, 10, 11))
        assertEquals(1, updatedStreak(5, 10, 12))
    }

    @Test fun pieceSettings() {
        assertEquals(HandFilter.RIGHT, handForPiece(HandFilter.LEFT, HandFilter.RIGHT))
        assertEquals(HandFilter.LEFT, handForPiece(HandFilter.LEFT, HandFilter.BOTH))
        // The first argument wins when it is set; otherwise the second is used.
        assertEquals(HandFilter.BOTH, handForPiece(null, HandFilter.BOTH))
        assertEquals(PlayMode.WAIT, modeForPiece(PlayMode.WAIT, PlayMode.TIMED))
        assertEquals(PlayMode.TIMED, modeForPiece(null, PlayMode.TIMED))
        assertEquals(100, tempoForPiece(100, 60))
        // Tempo is held within 40..168: a second argument of 200 comes out as 168, and a first
        // argument of 30 as 40.
        assertEquals(168, tempoForPiece(null, 200))
        assertEquals(40, tempoForPiece(30, 80))
        assertEquals(ScoreView.FALLING, viewForPiece(ScoreView.FALLING, ScoreView.STAFF))
        assertEquals(ScoreView.STAFF, viewForPiece(null, ScoreView.STAFF))
        // MIDI is kept only when it is asked for and the second flag is true; otherwise input
        // falls back to MIC.
        assertEquals(InputMode.MIC, inputForSession(InputMode.MIDI, false))
        assertEquals(InputMode.MIC, inputForSession(null, true))
        assertEquals(InputMode.MIDI, inputForSession(InputMode.MIDI, true))
    }
}
