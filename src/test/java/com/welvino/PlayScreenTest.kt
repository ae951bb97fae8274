package com.welvino

import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvino.domain.YinPitchDetector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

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
        openLesson("Hot Cross Buns")
        rule.passUntil { rule.shows("2") }
        assertEquals(0, missed())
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
        // The clicks: short tones far above the piece's notes, one on each of the 7 beats (a strike
        // that lands with one may hide it).
        val yin = YinPitchDetector(44_100, minFrequencyHz = 800.0, maxFrequencyHz = 2_000.0)
        val hits = (0 until pcm.size - 512 step 256).map { start ->
            yin.detect(FloatArray(512) { pcm[start + it] / 32768f })?.frequencyHz?.let { it in 1_050.0..1_750.0 } == true
        }
        val clicks = hits.indices.count { hits[it] && (it == 0 || !hits[it - 1]) }
        assertTrue("$clicks clicks", clicks in 5..7)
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
