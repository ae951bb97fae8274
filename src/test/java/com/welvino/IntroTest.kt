/*
 * Walks the first lesson's intro from Home through MainActivity. It checks that Next waits for a
 * step to play through, that each step's cues and the demo are heard, and that a finished intro is
 * skipped on reopening unless replayed. Audio is captured with TrackTap, and each take clears what
 * was captured, so every count covers only the step before it.
 */
package com.welvino

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The intro that opens a piece, through the play screen as MainActivity opens it (that a lesson
 * opens on its authored intro and a song on its default one: ListScreensTest).
 */
@RunWith(AndroidJUnit4::class)
class IntroTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use looks the node up again in the current tree.
     */
    private val next get() = rule.onNodeWithContentDescription("Next")

    /** Sound bursts in [pcm]: runs of samples parted by at least 0.1 s of silence. */
    private fun bursts(pcm: ShortArray): Int {
        // quiet starts full, so sound at the very first sample counts as a burst; 4_410 samples
        // are 0.1 s at 44.1 kHz.
        var count = 0; var quiet = 4_410
        // A zero sample grows the gap, capped at 4_410. A nonzero sample starts a burst only after
        // a full gap, then resets the gap. For example, 100 loud, 3_000 zero, then 100 loud
        // samples make one burst.
        for (s in pcm) if (s.toInt() == 0) quiet = minOf(quiet + 1, 4_410) else { if (quiet == 4_410) count++; quiet = 0 }
        return count
    }

    @Test
    fun aStepPlaysThroughBeforeNextMovesOnAndSkipEndsTheIntro() {
        rule.playByTouch()
        rule.scrollClick("Play")
        rule.passUntil { rule.shows("This is middle C, in the centre of the piano") }
        // Next stays disabled while the first step's line is still shown.
        next.assertIsNotEnabled()
        rule.passUntil { !rule.shows("This is middle C, in the centre of the piano") }
        next.assertIsEnabled().performClick()
        rule.passUntil { rule.shows("Put your right thumb on C") }
        rule.onAllNodesWithText("2/4")[0].assertExists()
        rule.click("SKIP")
        rule.passUntil { rule.shows("Listen") }
    }

    @Test
    fun keyCuesChimeTheLabelPopsAndTheDemoSoundsTheOpening() {
        // Stored before the prompt is answered, so the piece opens with this tempo already set.
        runBlocking { rule.container.playSettings.setTempo(168) }
        rule.playByTouch()
        // Started before Play, so the first take holds everything written since the piece opened.
        val tap = TrackTap().start()
        try {
            rule.scrollClick("Play")
            rule.passUntil { rule.shows("This is middle C, in the centre of the piano") }
            rule.passUntil { !rule.shows("This is middle C, in the centre of the piano") }
            assertEquals(1, bursts(tap.take()))
            next.performClick()
            rule.passUntil { rule.shows("Put your right thumb on C") }
            rule.passUntil { !rule.shows("Put your right thumb on C") }
            assertEquals(2, bursts(tap.take()))
            next.performClick()
            rule.passUntil { !rule.shows("C, D and E sit under fingers one, two and three") && rule.shows("3/4") }
            next.performClick()
            rule.passUntil { rule.shows("Listen to the tune first") }
            // Drops what played before the demo, so heardNotes sees only the tune.
            tap.take()
            rule.passUntil { !rule.shows("Listen to the tune first") }
            // The opening as MIDI numbers: C4 D4 E4 D4 C4.
            assertEquals(listOf(60, 62, 64, 62, 60), heardNotes(tap.take()))
        } finally {
            // The listener is registered on ShadowAudioTrack itself, so it is removed even when an
            // assertion fails.
            tap.stop()
        }
    }

    @Test
    fun aFinishedIntroIsSeenAndComesBackOnlyWhenReplayed() {
        rule.playByTouch()
        rule.scrollClick("Play")
        rule.skipIntro()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.passUntil { rule.shows("Continue") }
        rule.scrollClick("Play")
        rule.passUntil { rule.shows("Listen") }
        // The intro was marked seen, so Play opens straight to the play screen.
        assertFalse(rule.shows("SKIP"))
        rule.scrollClick("Replay intro")
        rule.passUntil { rule.shows("This is middle C, in the centre of the piano") }
    }
}
