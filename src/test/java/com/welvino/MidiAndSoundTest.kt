package com.welvino

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvino.stubs.VirtualMidiKeyboard
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

/** A MIDI keyboard and the piano sound, through the play screen as MainActivity opens it. */
@RunWith(AndroidJUnit4::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MidiAndSoundTest {
    private val keyboard = VirtualMidiKeyboard("Test Piano")

    /** The MIDI service must be there before the app is made. */
    @get:Rule(order = 0)
    val midi = object : ExternalResource() {
        override fun before() = keyboard.install()
        override fun after() = keyboard.uninstall()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openFirstLesson() {
        rule.playByTouch()
        rule.scrollClick("Play")
        rule.skipIntro()
    }

    private fun counts(text: String) = rule.passUntil { rule.shows(text) }

    @Test
    fun aKeyboardsNotesAreJudgedAndItsNameShows() {
        openFirstLesson()
        rule.scrollClick("Keyboard")
        rule.passUntil { rule.shows("No MIDI keyboard connected") }
        keyboard.plugIn()
        rule.passUntil { rule.shows("Connected: Test Piano") }
        keyboard.noteOn(60, 100)
        counts("1 correct · 0 wrong · 0 missed")
        // Held: a second Note On of the same key is no new note.
        keyboard.noteOn(60, 100)
        rule.pass(200)
        rule.onNodeWithText("1 correct · 0 wrong · 0 missed").assertExists()
        // Velocity 0 releases it, so the next strike counts (C where D is due: wrong).
        keyboard.send(0x90, 60, 0)
        keyboard.noteOn(60, 100)
        counts("1 correct · 1 wrong · 0 missed")
        keyboard.noteOff(60)
        keyboard.noteOn(62, 90)
        counts("2 correct · 1 wrong · 0 missed")
    }

    @Test
    fun aTouchedKeySoundsWithAppSoundOnAndNotOff() {
        openFirstLesson()
        val tap = TrackTap().start()
        try {
            rule.touchKey(60, focus = 62)
            rule.pass(400)
            assertTrue(tap.take().any { it.toInt() != 0 })
            rule.container.prefs.chooseSound(false)
            // The block in the mixer's hands when the switch flips may still carry the first note.
            rule.pass(100); tap.take()
            rule.touchKey(62, focus = 62)
            rule.pass(400)
            assertTrue(tap.take().all { it.toInt() == 0 })
        } finally {
            tap.stop()
        }
    }
}
