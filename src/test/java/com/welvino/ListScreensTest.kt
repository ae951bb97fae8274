/*
 * Checks the screens MainActivity joins by tabs: Home's Continue card, the Course list with stars
 * and intro replay, Songs opening their arrangements, the Progress totals and a Course screen
 * reporting a content parse error. Sessions are seeded through the container's progress store
 * before the microphone prompt is answered, so each screen reads them on its first load.
 */
package com.welvino

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Home, Course, Songs and Progress as MainActivity joins them. */
@RunWith(AndroidJUnit4::class)
class ListScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeContinuesWithTheFirstLessonAndPlayOpensIt() {
        rule.playByTouch()
        rule.passUntil { rule.shows("Continue") }
        rule.onNodeWithText("Middle C, D and E").assertExists()
        rule.scrollClick("Play")
        rule.passUntil { rule.shows("This is middle C, in the centre of the piano") }
    }

    @Test
    fun courseListsLessonsWithStarsAndOpensThemAndTheirIntros() {
        // One completed attempt with 2 stars for left-hand-c, so exactly one row shows 2 of 3
        // stars.
        runBlocking { rule.container.progress.record("left-hand-c", "Left hand C position", true, 2, 0.8f, 30) }
        rule.playByTouch()
        rule.tab("Course")
        rule.passUntil { rule.shows("Left hand C position") }
        // Each scroll also asserts that the title exists, as performScrollTo fails when no node
        // matches.
        listOf("Middle C, D and E", "Left hand C position", "Both hands together", "Hot Cross Buns").forEach {
            rule.onNodeWithText(it).performScrollTo()
        }
        // Returns to the top before the star count and the click below.
        rule.onNodeWithText("Middle C, D and E").performScrollTo()
        assertEquals(1, rule.onAllNodesWithContentDescription("2 of 3 stars").fetchSemanticsNodes().size)
        rule.click("Middle C, D and E")
        rule.passUntil { rule.shows("This is middle C, in the centre of the piano") }
        rule.skipIntro()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        // The Course screen, reached again by Back.
        rule.passUntil { rule.shows("Everything is unlocked. Work in order, or jump anywhere.") }
        // The intro was seen, so only the replay route opens it again.
        rule.onAllNodesWithText("Replay intro")[0].performClick()
        rule.passUntil { rule.shows("This is middle C, in the centre of the piano") }
    }

    @Test
    fun songsOpenTheirEasyAndMediumArrangements() {
        rule.playByTouch()
        rule.tab("Songs")
        rule.passUntil { rule.shows("Ode to Joy") }
        // The second song's Easy button; the credit line checked below shows it is the Beethoven
        // piece.
        rule.onAllNodesWithText("Easy 0★")[1].performClick()
        // A song has no authored intro: the default one opens it.
        rule.passUntil { rule.shows("We'll use these notes") }
        rule.skipIntro()
        assertTrue(rule.shows("Ludwig van Beethoven · Easy"))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.passUntil { rule.shows("Ode to Joy") }
        // The first song's Medium button, the traditional French piece.
        rule.onAllNodesWithText("Medium 0★")[0].performClick()
        rule.skipIntro()
        assertTrue(rule.shows("Traditional (French) · Medium"))
    }

    @Test
    fun progressShowsStreakMinutesCountsAndRecentAttempts() {
        // One completed and one unfinished attempt: 90 + 45 = 135 s, shown as 2 min. The
        // unfinished one supplies the "unfinished" label on the recent list.
        runBlocking {
            rule.container.progress.record("middle-c", "Middle C, D and E", true, 3, 1f, 90)
            rule.container.progress.record("mary-lamb", "Mary Had a Little Lamb", false, 0, 0.4f, 45)
        }
        rule.playByTouch()
        rule.tab("Progress")
        // Both attempts are recorded today, giving a one-day streak.
        rule.passUntil { rule.shows("1-day streak · best 1") }
        assertTrue(rule.texts().containsAll(listOf("2 / 10 min", "2 min", "1 / 6", "1", "Middle C, D and E", "Mary Had a Little Lamb")))
        assertTrue(rule.shows("unfinished", substring = true))
    }

    @Test
    fun aContentFileWithABadLessonShowsTheParsersMessage() {
        rule.playByTouch()
        val app = rule.activity.application as WelviNoApp
        val old = app.container
        // Cancels the old container's app scope and joins its job, so its work has stopped before
        // a new container is installed.
        runBlocking { old.appScope.coroutineContext.job.let { old.appScope.cancel(); it.join() } }
        // The new container reads assets through this loader, which changes course.json's first
        // "midi": 60 to 90, outside the 36–84 range the parser accepts.
        app.container = AppContainer(app) { name ->
            val text = app.assets.open(name).bufferedReader().use { it.readText() }
            if (name == "course.json") text.replaceFirst("\"midi\": 60", "\"midi\": 90") else text
        }
        // The Course screen's view model is made on first visit, from the container it finds then.
        rule.tab("Course")
        // The message names the lesson, the note index, the bad value and the allowed range.
        rule.passUntil { rule.shows("middle-c note 0 midi 90 is outside C2–C6 (36–84)") }
    }
}
