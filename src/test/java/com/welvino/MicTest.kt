/*
 * Feeds the shadow microphone a synthesized C4 at 48 kHz and checks what the app does with it. One
 * test checks that the play screen judges the note as a hit, and only once. Another checks that
 * the Settings mic test shows the note and a level meter. The rest follow the permission flow from
 * prompt to refusal to system settings and back. Each test installs the source when it needs
 * sound, and the After hook clears it so later tests in this JVM hear nothing.
 */
package com.welvino

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.provider.Settings
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvino.domain.InputMode
import com.welvino.domain.synthesizePiano
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Hearing a piano through the microphone, the mic test and the permission prompt. */
@RunWith(AndroidJUnit4::class)
class MicTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** The microphone hears one C4 struck on a piano, then silence, in real time. */
    private fun pianoPlaysC4() {
        // Without this grant, the mic's start returns false, as the last test shows.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val rate = 48_000
        // MIDI 60 is C4.
        val tone = synthesizePiano(60, rate)
        // Robolectric asks for the source at every read: one source, one stream.
        val source = object : ShadowAudioRecord.AudioRecordSource {
            // Kept across reads, so each read carries on the tone where the last one stopped.
            var pos = 0
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Paces reads to real time: a read of 4_800 samples blocks for 100 ms.
                Thread.sleep(size * 1000L / rate)
                // Past the tone's end, every sample is zero.
                for (i in 0 until size) data[offset + i] = if (pos + i < tone.size) tone[pos + i] else 0
                pos += size
                return size
            }
        }
        // The check fails if the app opens the recorder at any other rate, since the pacing and
        // the tone assume 48 kHz.
        ShadowAudioRecord.setSourceProvider { record -> check(record.sampleRate == rate); source }
    }

    @After
    fun quiet() = ShadowAudioRecord.clearSource()

    @Test
    fun aPlayedC4IsAHitAndAHeldNoteIsJudgedOnce() {
        rule.scrollClick("Play")
        rule.skipIntro()
        // The tone starts at the recorder's first read, so it sounds once input is switched to the
        // microphone.
        pianoPlaysC4()
        rule.scrollClick("Touch")
        rule.scrollClick("Microphone")
        rule.passUntil { rule.shows("1 correct · 0 wrong · 0 missed") }
        // The tone rings on and dies away; its one strike stays one note.
        rule.pass(2_500)
        rule.onNodeWithText("1 correct · 0 wrong · 0 missed").assertExists()
    }

    @Test
    fun theMicTestScreenShowsTheNoteItHearsAndItsLevel() {
        pianoPlaysC4()
        rule.openSettings()
        rule.scrollClick("Test the microphone")
        rule.passUntil { rule.shows("Hearing C4") }
        val shot = rule.screenshot()
        // Samples every other pixel in both directions and counts exact matches of the meter's
        // colour; more than 20 means a level bar is drawn.
        val meter = (0 until shot.height step 2).sumOf { y -> (0 until shot.width step 2).count { x -> shot.getPixel(x, y) == Color.rgb(0x1F, 0x6F, 0x62) } }
        assertTrue(meter > 20)
    }

    @Test
    fun aGrantGivenInSystemSettingsStartsTheMicTestOnReturn() {
        rule.playByTouch()
        rule.openSettings()
        rule.scrollClick("Test the microphone")
        rule.click("Allow")
        val request = shadowOf(rule.activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.click("Open settings")
        // CREATED stands for leaving for system settings. The grant is given while the app is
        // away, and resuming must start the mic test without another tap.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        pianoPlaysC4()
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.passUntil { rule.shows("Hearing C4") }
    }

    @Test
    fun withoutThePermissionTheMicrophoneCannotOpenAndARefusalLeadsToSettings() {
        // Fails before any screen has asked, as no grant exists yet.
        assertFalse(rule.container.mic.start({}, {}, {}))
        rule.scrollClick("Play")
        rule.skipIntro()
        rule.passUntil { rule.shows("Allow") }
        rule.click("Allow")
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Only RECORD_AUDIO is requested.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.passUntil { rule.shows("Couldn't open the microphone.") }
        rule.passUntil { rule.shows("Open settings") }
        rule.click("Open settings")
        // Open settings starts this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun notNowPlaysByTouchAndThePromptStaysAway() {
        rule.passUntil { rule.shows("Hear your piano") }
        rule.click("Not now")
        // Not now stores TOUCH as the input.
        rule.passUntil { rule.container.playSettings.settings.value.input == InputMode.TOUCH }
        rule.scrollClick("Play")
        rule.skipIntro()
        rule.onNodeWithText("Touch").performScrollTo().assertIsSelected()
        // Recreating the activity must not bring the prompt back, so the choice outlives the
        // screen's state.
        rule.activityRule.scenario.recreate()
        rule.pass(300)
        assertFalse(rule.shows("Hear your piano"))
    }
}
