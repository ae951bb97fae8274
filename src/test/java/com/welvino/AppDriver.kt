package com.welvino

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.welvino.domain.InputMode
import com.welvino.domain.KeyboardGeometry
import com.welvino.domain.YinPitchDetector
import com.welvino.domain.isBlackKey
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

val AndroidComposeTestRule<*, out ComponentActivity>.container: AppContainer
    get() = (activity.application as WelviNoApp).container

/** Lets [ms] of real time pass while the main looper's clock and Compose's clock follow it. */
fun AndroidComposeTestRule<*, *>.pass(ms: Long) {
    var left = ms
    while (left > 0) {
        val step = minOf(left, 20L)
        Thread.sleep(step)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        mainClock.advanceTimeBy(step)
        left -= step
    }
    waitForIdle()
}

/** Passes time until [condition] holds; fails after [ms]. */
fun AndroidComposeTestRule<*, *>.passUntil(ms: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out; the screen shows ${texts()}" }
        pass(40)
    }
}

fun AndroidComposeTestRule<*, *>.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Every text on every window (the screen and any dialog over it). */
fun AndroidComposeTestRule<*, *>.texts(): List<String> {
    val out = ArrayList<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return out
}

fun AndroidComposeTestRule<*, *>.tab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

/** Clicks [text] once it shows: a screen's content may still be loading. */
fun AndroidComposeTestRule<*, *>.click(text: String) {
    passUntil { shows(text) }
    onNodeWithText(text).performClick()
}

fun AndroidComposeTestRule<*, *>.scrollClick(text: String) {
    passUntil { shows(text) }
    onNodeWithText(text).performScrollTo().performClick()
}

/** Opens Settings from Home's gear, the header's one button without a text. */
fun AndroidComposeTestRule<*, *>.openSettings() {
    passUntil { shows("Continue") }
    onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and !hasText("", substring = true)).performClick()
    passUntil { shows("Settings") }
}

/** Answers the first start's microphone prompt with "Not now": the app plays by touch. */
fun AndroidComposeTestRule<*, out ComponentActivity>.playByTouch() {
    click("Not now")
    passUntil { container.playSettings.settings.value.input == InputMode.TOUCH && !shows("Not now") }
}

/** Skips the intro that opens a piece. */
fun AndroidComposeTestRule<*, *>.skipIntro() {
    passUntil { shows("SKIP") }
    click("SKIP")
    passUntil { shows("Listen") }
}

/**
 * Touches [midi] on the play screen's keyboard, which the screen scrolls to centre [focus] (the
 * median pitch of the notes being judged), as PlayScreen lays it out.
 */
fun AndroidComposeTestRule<*, *>.touchKey(midi: Int, focus: Int, lift: Boolean = true) {
    val keys = onNodeWithContentDescription("Piano keyboard")
    val width = keys.fetchSemanticsNode().size.width.toFloat()
    val g = with(density) { KeyboardGeometry(40.dp.toPx(), 2.dp.toPx(), 120.dp.toPx()) }
    val scroll = (g.centerX(focus) - width / 2f).coerceIn(0f, (g.contentWidth - width).coerceAtLeast(0f))
    val at = Offset(g.centerX(midi) - scroll, if (isBlackKey(midi)) g.blackHeight / 2f else g.whiteHeight * 0.85f)
    keys.performTouchInput { down(at); if (lift) up() }
    waitForIdle()
}

/** The activity's window as pixels. */
fun AndroidComposeTestRule<*, out ComponentActivity>.screenshot(): Bitmap {
    val decor = activity.window.decorView
    return Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
}

/**
 * Collects what is written to audio tracks, as 16-bit samples in order, track by track: apps of
 * earlier tests in this JVM keep their mixers running.
 */
class TrackTap : ShadowAudioTrack.OnAudioDataWrittenListener {
    private val tracks = LinkedHashMap<android.media.AudioTrack, ArrayList<Short>>()

    override fun onAudioDataWritten(track: android.media.AudioTrack, data: ByteArray, format: android.media.AudioFormat) {
        synchronized(tracks) {
            val samples = tracks.getOrPut(track) { ArrayList() }
            for (i in 0 until data.size / 2) samples += ((data[2 * i + 1].toInt() shl 8) or (data[2 * i].toInt() and 0xFF)).toShort()
        }
    }

    fun start() = apply { ShadowAudioTrack.addAudioDataListener(this) }
    fun stop() = ShadowAudioTrack.removeAudioDataListener(this)

    /** What the loudest track played since the last take. */
    fun take(): ShortArray = synchronized(tracks) {
        val loudest = tracks.values.maxByOrNull { s -> s.maxOfOrNull { kotlin.math.abs(it.toInt()) } ?: 0 }
        (loudest?.toShortArray() ?: ShortArray(0)).also { tracks.values.forEach { it.clear() } }
    }
}

/**
 * The notes that ring out of [samples] (44.1 kHz), in order: YIN over sliding windows, a pitch
 * counted once it holds for three windows, repeats of the same pitch joined.
 */
fun heardNotes(samples: ShortArray, rate: Int = 44_100): List<Int> {
    val yin = YinPitchDetector(rate)
    val out = ArrayList<Int>()
    var last = -1; var run = 0
    val window = FloatArray(2048)
    var start = 0
    while (start + window.size <= samples.size) {
        for (i in window.indices) window[i] = samples[start + i] / 32768f
        val midi = yin.detect(window)?.takeIf { it.confidence > 0.8 }?.midiNote?.takeIf { it in 36..84 } ?: -1
        run = if (midi == last) run + 1 else 1
        last = midi
        if (run == 3 && midi >= 0 && out.lastOrNull() != midi) out += midi
        start += 1024
    }
    return out
}
