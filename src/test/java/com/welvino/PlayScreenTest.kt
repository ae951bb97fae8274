package com.welvino

import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The play screen, opened and driven as MainActivity shows it. */
@RunWith(AndroidJUnit4::class)
class PlayScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Opens the first lesson (C D E D C, right hand, Wait) past its intro. */
    private fun openFirstLesson() {
        rule.playByTouch()
        rule.scrollClick("Play")
        rule.skipIntro()
    }

    private fun openLesson(title: String) {
        rule.playByTouch()
        rule.tab("Course")
        rule.scrollClick(title)
        rule.skipIntro()
    }

    private fun counts(correct: Int, wrong: Int, missed: Int) =
        rule.onNodeWithText("$correct correct · $wrong wrong · $missed missed").assertExists()

    /**
     * The metronome's clicks in [pcm] (44.1 kHz), one on each whole beat: the click's decaying tone
     * (1120 Hz, or 1680 Hz on the first beat of a measure) matched in quadrature, so a note struck
     * with it does not hide it.
     */
    private fun clicks(pcm: ShortArray): Int {
        val rate = 44_100
        val len = rate * 40 / 1000
        val templates = listOf(1_120.0 to 80.0, 1_680.0 to 60.0).map { (hz, decay) ->
            val env = DoubleArray(len) { exp(-decay * it / rate) }
            Triple(DoubleArray(len) { env[it] * sin(2 * PI * hz * it / rate) },
                DoubleArray(len) { env[it] * cos(2 * PI * hz * it / rate) }, env.sumOf { it * it } / 2)
        }
        var count = 0; var last = -rate
        for (start in 0 until pcm.size - len step 16) {
            var energy = 0.0
            for (k in 0 until len) energy += pcm[start + k].toDouble() * pcm[start + k]
            val score = templates.maxOf { (s, c, norm) ->
                var i = 0.0; var q = 0.0
                for (k in 0 until len) { i += pcm[start + k] * s[k]; q += pcm[start + k] * c[k] }
                sqrt((i * i + q * q) / (energy * norm + 1e-9))
            }
            if (score > 0.3 && start - last > rate / 4) { count++; last = start }
        }
        return count
    }

    /** Rows above the keyboard drawn nearly all across in dark ink: staff lines. */
    private fun staffLines(): Int {
        val top = rule.onNodeWithContentDescription("Piano keyboard").fetchSemanticsNode().boundsInWindow.top.toInt()
        val shot = rule.screenshot()
        return (0 until top).count { y -> (0 until shot.width).count { Color.red(shot.getPixel(it, y)) < 110 } > shot.width * 0.8 }
    }

    @Test
    fun aWaitLessonPlayedByTouchShowsResultsIsRecordedAndNextOpensTheNextLesson() {
        openFirstLesson()
        rule.touchKey(61, focus = 62)
        counts(0, 1, 0)
        listOf(60, 62, 64, 62, 60).forEach { rule.touchKey(it, focus = 62) }
        rule.passUntil { rule.shows("Practice again") }
        // Five of five, but one wrong key in five is over the 15 % cap: two stars.
        rule.onNodeWithText("Correct 5 · Wrong 1 · Missed 0").assertExists()
        rule.onNodeWithText("100% accuracy").assertExists()
        rule.onNodeWithContentDescription("2 of 3 stars").assertExists()
        rule.click("Next: Left hand C position")
        rule.passUntil { rule.shows("We'll use these notes") }
        rule.skipIntro()
        rule.onNodeWithText("Left hand C position").assertExists()
        // The finished lesson left the stack: back is Home, with its stars and the streak.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.passUntil { rule.shows("Continue") && rule.onAllNodesWithContentDescription("2 of 3 stars").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.shows("1"))
        assertEquals(1, runBlocking { rule.container.progress.observeStats().first() }!!.streak)
    }

    /** The missed count of the line under the title. */
    private fun missed() = rule.texts().first { it.endsWith(" missed") }.substringAfterLast("· ").substringBefore(" ").toInt()

    @Test
    fun aTimedLessonCountsInMissesUnplayedNotesAndPauses() {
        rule.playByTouch()
        rule.tab("Course")
        rule.scrollClick("Hot Cross Buns")
        rule.passUntil { rule.shows("SKIP") }
        val tap = TrackTap().start()
        val pcm = try {
            rule.skipIntro()
            rule.passUntil { rule.shows("2") }
            assertEquals(0, missed())
            rule.passUntil { (1..4).none { rule.shows("$it") } }
            tap.take()
        } finally {
            tap.stop()
        }
        // One click on each of the 4 count-in beats; the last 3/8 s (half a beat at 80 bpm) is left
        // out, as beat 0's click starts where the number goes.
        assertEquals(4, clicks(pcm.copyOf(pcm.size - 44_100 * 3 / 8)))
        rule.passUntil { missed() > 0 }
        rule.scrollClick("Pause")
        rule.passUntil { rule.shows("Resume") }
        val held = missed()
        rule.pass(1_500)
        assertEquals(held, missed())
        rule.scrollClick("Resume")
        rule.passUntil { missed() > held }
    }

    @Test
    fun listenSoundsThePieceInOrderWithTheMetronomeAndEndsInAFreshAttempt() {
        openFirstLesson()
        rule.touchKey(60, focus = 62)
        counts(1, 0, 0)
        val tap = TrackTap().start()
        val pcm = try {
            rule.scrollClick("Listen")
            rule.passUntil { rule.shows("Stop") }
            rule.passUntil(10_000) { rule.shows("Listen") }
            tap.take()
        } finally {
            tap.stop()
        }
        counts(0, 0, 0)
        assertEquals(listOf(60, 62, 64, 62, 60), heardNotes(pcm))
        assertEquals(7, clicks(pcm))
    }

    @Test
    fun theHandFilterChangesWhatIsJudgedAndTheStaffViewShowsAStaff() {
        openLesson("Both hands together")
        rule.scrollClick("Right")
        rule.touchKey(65, focus = 62)
        counts(0, 1, 0)
        rule.touchKey(60, focus = 62)
        counts(1, 1, 0)
        rule.scrollClick("Left")
        counts(0, 0, 0)
        rule.touchKey(48, focus = 55)
        counts(1, 0, 0)
        assertEquals(0, staffLines())
        rule.scrollClick("Staff")
        rule.waitForIdle()
        assertTrue(staffLines() >= 5)
        // In landscape the staff is fitted to a short view; the left hand's bass staff still fits.
        RuntimeEnvironment.setQualifiers("+land")
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertTrue(staffLines() >= 5)
    }

    @Test
    fun leavingMidPlayAfterTwentySecondsRecordsAnUnfinishedSession() {
        openFirstLesson()
        rule.touchKey(60, focus = 62)
        Thread.sleep(20_500)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.passUntil { runBlocking { rule.container.progress.observeRecent().first() }.isNotEmpty() }
        val session = runBlocking { rule.container.progress.observeRecent().first() }.single()
        assertFalse(session.completed)
        assertTrue(session.durationSec >= 20)
        rule.tab("Progress")
        rule.passUntil { rule.shows("Just now · unfinished") }
    }
}
