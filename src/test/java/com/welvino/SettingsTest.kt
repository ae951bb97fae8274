/*
 * Drives the settings screen inside the launched MainActivity and checks each control in two ways:
 * by the value stored in rule.container, and by what the app then shows, measured through
 * screenshots, semantics text or Robolectric's text-to-speech shadow. Every test opens settings
 * after playByTouch, changes something, then uses back() to reach another screen where the effect
 * should appear. Stored values come from flows or suspend reads wrapped in runBlocking inside
 * passUntil, since a write can land after the click returns and a single read could miss it.
 */
package com.welvino

import android.graphics.Color
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvino.domain.InputMode
import com.welvino.domain.ThemePref
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The settings screen as MainActivity joins it: each control stores its value and the app follows. */
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * Launches MainActivity fresh for each test and gives access to both the activity and the
     * Compose semantics tree.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Goes back through the activity's dispatcher, as the system back button would, then waits for
     * composition to settle so the next lookup sees the screen underneath.
     */
    private fun back() = rule.activity.onBackPressedDispatcher.onBackPressed().also { rule.waitForIdle() }

    /** The screen's switches, in their order. */
    private fun switch(label: String) =
        rule.onAllNodes(isToggleable())[listOf("App sound", "Note names", "Show intros", "Spoken narration").indexOf(label)]
            .performScrollTo()

    /** The mean brightness of the window, 0..1. */
    private fun brightness(): Double {
        val shot = rule.screenshot()
        var sum = 0.0; var n = 0
        for (y in 0 until shot.height step 7) for (x in 0 until shot.width step 7) {
            // Reads every 7th pixel in both directions; 765 is the largest sum of three 0..255
            // channels, so white scores 1.0 and black 0.0.
            val c = shot.getPixel(x, y); sum += (Color.red(c) + Color.green(c) + Color.blue(c)) / 765.0; n++
        }
        return sum / n
    }

    /** Dark pixels along the lower band of the keys, where their note names are drawn. */
    private fun inkOnKeys(): Int {
        // boundsInWindow shares the screenshot's coordinates, so the keyboard's rectangle can
        // index the bitmap directly.
        val b = rule.onNodeWithContentDescription("Piano keyboard").fetchSemanticsNode().boundsInWindow
        val shot = rule.screenshot()
        var n = 0
        // Scans rows from 75% to 95% of the keyboard's height; for a keyboard 200 px tall at top
        // 100 that is rows 250 to 289. A pixel counts as ink when its red channel is under 100.
        for (y in (b.top + b.height * 0.75f).toInt() until (b.top + b.height * 0.95f).toInt())
            for (x in b.left.toInt() until b.right.toInt()) if (Color.red(shot.getPixel(x, y)) < 100) n++
        return n
    }

    @Test
    fun themeAndDailyGoal() {
        rule.playByTouch()
        rule.openSettings()
        rule.click("Dark")
        rule.waitForIdle()
        assertEquals(ThemePref.DARK, rule.container.prefs.theme)
        // The themes are judged by mean brightness, not exact colors: Dark must average below 0.3
        // and Light above 0.7.
        assertTrue(brightness() < 0.3)
        rule.click("Light")
        rule.waitForIdle()
        assertTrue(brightness() > 0.7)
        rule.scrollClick("20 min")
        // The stats flow can emit null before any stats exist; null never equals 20, so polling
        // continues until the goal is stored.
        rule.passUntil { runBlocking { rule.container.progress.observeStats().first()?.dailyGoalMinutes } == 20 }
        back()
        // The home screen shows minutes done over the new goal, and the done count is 0 here.
        rule.passUntil { rule.shows("0 / 20 min") }
    }

    @Test
    fun inputAndAppSound() {
        rule.playByTouch()
        rule.openSettings()
        rule.onNodeWithText("Touch").assertIsSelected()
        rule.click("Keyboard")
        // The Keyboard choice is stored as InputMode.MIDI.
        rule.passUntil { runBlocking { rule.container.playSettings.read().input } == InputMode.MIDI }
        rule.onNodeWithText("Keyboard").assertIsSelected()
        switch("App sound").performClick()
        switch("App sound").assertIsOff()
        // soundEnabled is read at once, without polling, so the switch must have written it by the
        // time the click returns.
        assertFalse(rule.container.prefs.soundEnabled)
        // The play screen opens on the stored input.
        back(); rule.scrollClick("Play"); rule.skipIntro()
        // Under Robolectric no MIDI device is attached, so the play screen opened on MIDI input
        // shows its no-keyboard notice.
        rule.onNodeWithText("No MIDI keyboard connected").assertExists()
    }

    @Test
    fun narrationNoteNamesAndIntros() {
        rule.playByTouch()
        rule.openSettings()
        switch("Spoken narration").performClick()
        rule.passUntil { rule.container.playSettings.settings.value.spokenNarration }
        back(); rule.scrollClick("Play")
        val first = "This is middle C, in the centre of the piano"
        // ShadowTextToSpeech records the text passed to speak, which lets the test read the first
        // intro step without audio.
        rule.passUntil { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText } == first }
        // This engine takes speech before it is initialized; a real one drops it, so the step is
        // spoken again once initialization ends.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Comparing the whole list also proves that nothing else was spoken between the two
        // copies.
        rule.passUntil { tts.spokenTextList == listOf(first, first) }
        rule.skipIntro()
        // Ink is measured while note names are still shown, as the baseline for the comparison at
        // the end.
        val named = inkOnKeys()
        back(); rule.openSettings()
        switch("Note names").performClick()
        switch("Show intros").performClick()
        // Both switches start on, so one click each must leave noteLabels and showIntros false.
        rule.passUntil { rule.container.playSettings.settings.value.let { !it.noteLabels && !it.showIntros } }
        back(); rule.tab("Course")
        rule.scrollClick("Both hands together")
        rule.passUntil { rule.shows("Listen") }
        // With intros off the lesson starts without its intro, so no SKIP control is present.
        assertFalse(rule.shows("SKIP"))
        // Without note names the band must hold under 70% of the baseline ink; 1000 dark pixels
        // before allows at most 699 after. The message prints both counts when it fails.
        assertTrue("$named vs ${inkOnKeys()}", inkOnKeys() < named * 0.7)
    }

    @Test
    fun resetAsksFirstThenEmptiesProgressButKeepsBestStreakAndGoal() {
        val progress = rule.container.progress
        runBlocking {
            // Seeds one finished attempt with 3 stars and 40 seconds, plus a goal of 15, before
            // any UI step.
            progress.record("middle-c", "Middle C, D and E", true, 3, 1f, 40)
            progress.setDailyGoal(15)
        }
        rule.playByTouch()
        rule.openSettings()
        rule.scrollClick("Reset all progress")
        rule.passUntil { rule.shows("Reset all progress?") }
        rule.click("Cancel")
        rule.waitForIdle()
        // Cancel leaves the single seeded progress row in place.
        assertEquals(1, runBlocking { progress.observeProgress().first() }.size)
        rule.scrollClick("Reset all progress")
        rule.passUntil { rule.shows("Reset") }
        rule.click("Reset")
        // A confirmed reset must empty both the per-lesson progress and the list of recent
        // sessions.
        rule.passUntil { runBlocking { progress.observeProgress().first().isEmpty() && progress.observeRecent().first().isEmpty() } }
        val stats = runBlocking { progress.observeStats().first() }!!
        // Reset clears the current streak to 0 but keeps the best streak of 1, earned by the
        // seeded attempt, and the goal of 15.
        assertEquals(listOf(0, 1, 15), listOf(stats.streak, stats.bestStreak, stats.dailyGoalMinutes))
    }
}
