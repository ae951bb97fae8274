package com.welvino.ui.intro

import android.app.Activity
import android.graphics.Paint
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.welvino.domain.Hand
import com.welvino.domain.IntroColor
import com.welvino.domain.IntroStep
import com.welvino.domain.KeyboardLayout
import com.welvino.domain.PlayNote
import com.welvino.domain.demoBeat
import com.welvino.domain.demoSlice
import com.welvino.domain.demoSounding
import com.welvino.domain.demoSpanBeats
import com.welvino.domain.diatonic
import com.welvino.domain.easeInOut
import com.welvino.domain.introHandSlide
import com.welvino.domain.introKeyAlpha
import com.welvino.domain.introLabelAlpha
import com.welvino.domain.introPress
import com.welvino.domain.introStepMillis
import com.welvino.domain.noteLetter
import com.welvino.domain.placedFingerMidi
import com.welvino.domain.readingStaffX
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.abs

/**
 * The intro screen. Auto-plays the teacher steps with a fingered hand, note names on the
 * keys, and (optionally) narration. Next advances a step once the current one has played
 * through.
 */
internal val StagePurple = Color(0xFF5B2BD9)
private val DeepPurple = Color(0xFF2C1278)
private val Yellow = Color(0xFFFFE14A)
private val Cyan = Color(0xFF7CFFF8)
private val IdleWhite = Color(0xFFF7F4FF)
private val IdleBlack = Color(0xFF1B1433)
private val Ink = Color(0xFF3A3158)
private val Skin = Color(0xFFFFF6EE) // warm cartoon hand

@Composable
fun IntroScreen(
    steps: List<IntroStep>,
    notes: List<PlayNote>,
    bpm: Int,
    speak: Boolean,
    onChime: () -> Unit,
    onPop: () -> Unit,
    onSkip: () -> Unit,
    onFinished: () -> Unit,
    onDemoNote: (midi: Int, on: Boolean) -> Unit,
    onStopSound: () -> Unit,
) {
    // With no steps the screen finishes at once and returns before any state is remembered, so
    // nothing below ever reads steps[0].
    if (steps.isEmpty()) { LaunchedEffect(Unit) { onFinished() }; return }
    var index by remember { mutableIntStateOf(0) }
    var elapsed by remember { mutableIntStateOf(0) }   // ms into the current step
    var paused by remember { mutableStateOf(false) }
    var waiting by remember { mutableStateOf(false) }  // true once a step has played through
    var restart by remember { mutableIntStateOf(0) }

    // The index is clamped in case the list shrinks while the screen is showing.
    val step = steps[index.coerceIn(0, steps.lastIndex)]
    // The demo slice is recomputed only when the notes change, not on every frame.
    val slice = remember(notes) { demoSlice(notes) }
    // Steps that are not demos are timed with an empty slice, so demo notes never lengthen their
    // duration.
    val total = introStepMillis(step, bpm, demoSpanBeats(if (step.demo) slice else emptyList()))

    // Freshest-lambda holders so the playback loop never restarts when these change identity.
    val stepState = rememberUpdatedState(step)
    // The loop reads pause through this holder, so toggling pause does not restart the step.
    val pausedState = rememberUpdatedState(paused)
    val onDemoState = rememberUpdatedState(onDemoNote)
    val onChimeState = rememberUpdatedState(onChime)
    val onPopState = rememberUpdatedState(onPop)

    // The intro is a full-screen scene: hide the system bars so the notes, hand, and controls
    // can use the whole display. Leaving the screen stops any sound.
    val view = LocalView.current
    DisposableEffect(Unit) {
        // This only works when the view's context is an Activity; any other context fails the
        // cast.
        val window = (view.context as Activity).window
        WindowCompat.getInsetsController(window, view).apply {
            systemBarsBehavior =
                androidx.core.view.WindowInsetsControllerCompat
                    .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        onDispose {
            // Leaving the screen silences whatever the demo or the chimes left sounding, and
            // brings the system bars back.
            onStopSound()
            WindowCompat.getInsetsController(window, view).show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // The step timer. Runs once per step (and per replay) using explicit deltas so pause works
    // and time never jumps. ~60fps.
    LaunchedEffect(index, restart) {
        // A new step or a replay always starts from zero and the Next controls hide again.
        elapsed = 0
        waiting = false
        var last = System.nanoTime()
        var heard: Set<Int> = emptySet()       // notes currently sounding in the replay
        var introHits = 0
        var popped = false
        while (true) {
            delay(16)
            val now = System.nanoTime()
            // Each frame advances by at most 48 ms. A stall of 200 ms counts as 48, so a hitch
            // slows the step down instead of skipping part of it.
            val dt = ((now - last) / 1_000_000L).toInt().coerceIn(0, 48)
            last = now
            val s = stepState.value
            if (pausedState.value) {
                // Silence anything of the real-time replay held down while we pause, so a long
                // pause can never leave a note stuck. Resume continues from the same elapsed.
                if (heard.isNotEmpty()) { for (m in heard) onDemoState.value(m, false); heard = emptySet() }
                // last was already moved forward above, so the time spent paused is never added to
                // elapsed.
                continue
            }
            if (!waiting) {
                elapsed += dt
                // Once total is reached, waiting latches and elapsed stops growing until the next
                // step or a replay.
                if (elapsed >= total) waiting = true
            }
            // Drive the replay from the same elapsed clock as the drawing, so notes light and
            // sound together.
            val target: Set<Int> =
                if (!s.demo || waiting) emptySet()
                else demoSounding(slice, demoBeat(elapsed, bpm, slice))
            // Notes that stopped are released before new ones are pressed. Once waiting, target is
            // empty, so every held note is released at the end of the step.
            for (midi in heard - target) onDemoState.value(midi, false)
            for (midi in target - heard) onDemoState.value(midi, true)
            heard = target
            // A chime tick each time a key lands, and one pop when the label appears.
            val hitsNow = s.keys.count { introKeyAlpha(it, elapsed) >= 0.72f }
            // A chime sounds only when the count of landed keys grows. Two keys that land in the
            // same frame give a single chime.
            if (hitsNow > introHits) { introHits = hitsNow; onChimeState.value() }
            // The pop sounds at most once per run of the step; a replay resets it.
            if (!popped && introLabelAlpha(s, elapsed) >= 0.62f) { popped = true; onPopState.value() }
        }
    }

    // Narration of this step's text, restarting cleanly per step.
    if (speak) SpeakStep(text = step.text, paused = paused, key = restart)

    BoxWithConstraints(Modifier.fillMaxSize().background(StagePurple)) {
        val landscape = maxWidth > maxHeight

        // The illustrated piano scene: keys, note names, hand, callout arrow.
        Canvas(Modifier.fillMaxSize()) { drawIntroStage(step, elapsed, slice, bpm, landscape) }

        // Top bar: pause / resume + progress chip.
        Row(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            RoundControl(
                fill = Color.White,
                iconTint = StagePurple,
                description = if (paused) "Resume" else "Pause",
                onClick = { paused = !paused },
            ) { PauseButtonContent(isPaused = paused) }
            // Progress: the finished steps plus the played part of the current one.
            val played = index + if (waiting) 1f
                else (elapsed.toFloat() / total).coerceIn(0f, 1f)
            // Progress covers the whole intro. With 5 steps, index 2 and half of the step played,
            // it is 2.5 / 5 = 0.5. The 0.04 floor keeps a sliver of the pill visible at the very
            // start.
            val fraction = (played / steps.size).coerceIn(0.04f, 1f)
            ProgressPill(
                fraction = fraction,
                label = "${index + 1}/${steps.size}",
                ink = DeepPurple, onInk = Color.White,
            )
        }

        // Teacher text, shown while the step plays.
        if (!waiting) {
            Text(
                text = step.text,
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(start = 88.dp, end = 88.dp, bottom = 28.dp)
                    .widthIn(max = 640.dp),
            )
        }

        // Next once the step has sounded; Skip always available.
        Row(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 28.dp).alpha(if (waiting) 1f else 0f),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Replay bumps restart, which re-runs the step timer and the narration and clears
            // pause.
            RoundControl(
                fill = Color.White,
                iconTint = DeepPurple,
                description = "Replay step",
                enabled = waiting,
                size = 64.dp,
                onClick = { restart++; paused = false; onStopSound() },
            ) { RepeatButtonContent() }
            // The row is fully transparent while the step plays but is still laid out, so both
            // controls are disabled through waiting rather than removed.
            Box(
                Modifier.size(78.dp).clip(CircleShape).background(DeepPurple)
                    .clickable(enabled = waiting) {
                        onStopSound()
                        // On the last step Next finishes the intro instead of moving the index
                        // past lastIndex.
                        if (index >= steps.lastIndex) onFinished() else index += 1
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.ChevronRight, "Next", tint = Color.White) }
        }
        Text(
            "SKIP", color = Color.White, style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomEnd).navigationBarsPadding()
                .padding(end = 16.dp, bottom = 18.dp)
                .clickable(onClick = onSkip),
        )
    }
}

/** Round icon button with a circular touch target. */
@Composable
private fun RoundControl(
    fill: Color,
    iconTint: Color,
    description: String,
    enabled: Boolean = true,
    size: Dp = 52.dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(fill)
            .semantics(mergeDescendants = false) { contentDescription = description }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { CompositionLocalProvider(LocalContentColor provides iconTint) { content() } }
}

@Composable
private fun ProgressPill(fraction: Float, label: String, ink: Color, onInk: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(
            Modifier.size(84.dp, 10.dp).clip(RoundedCornerShape(8.dp)).background(onInk.copy(alpha = 0.28f)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fill is the track minus end padding. At a fraction of 0.25 the padding is 63 dp,
            // which leaves 21 dp filled.
            Box(
                Modifier.fillMaxSize().padding(end = (84 * (1f - fraction)).dp)
                    .clip(RoundedCornerShape(8.dp)).background(onInk)
            )
        }
        Text(label, color = onInk, style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold)
    }
}

/** Speaks a step's text, preferring a British voice; restarts on each new step, stops when paused. */
@Composable
private fun SpeakStep(text: String, paused: Boolean, key: Int) {
    val context = LocalContext.current
    // Set once the engine is initialized; speak is rejected before that.
    var ready by remember { mutableStateOf(false) }
    val tts = remember {
        // The init callback needs the engine it belongs to, so it reads the engine from this
        // holder. If the callback fires before the holder is set, it returns without configuring
        // anything.
        val holder = arrayOfNulls<TextToSpeech>(1)
        holder[0] = TextToSpeech(context) { status ->
            val engine = holder[0] ?: return@TextToSpeech
            if (status == TextToSpeech.SUCCESS) {
                val narrator = pickNarrationVoice(engine)
                if (narrator != null) engine.voice = narrator
                else engine.language = Locale.UK
                engine.setSpeechRate(0.96f)
                engine.setPitch(1f)
                ready = true
            }
        }
        holder[0]!!
    }
    // The engine is stopped and shut down when the narration leaves composition.
    DisposableEffect(tts) { onDispose { tts.stop(); tts.shutdown() } }
    // Keyed on ready too, so the step that opened before initialization is spoken once it ends.
    LaunchedEffect(text, key, ready) {
        tts.stop()
        if (text.isNotBlank()) {
            pickNarrationVoice(tts)?.let { tts.voice = it }
            tts.setSpeechRate(0.96f)
            tts.setPitch(1f)
            // The voice, rate and pitch are set again before every utterance, so narration is
            // configured even if the init callback skipped it. QUEUE_FLUSH drops any earlier
            // utterance still queued.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "intro-$key")
        }
    }
    // Pausing stops speech. Resuming does not speak again; narration restarts only when the text
    // or the replay key changes.
    LaunchedEffect(paused) { if (paused) tts.stop() }
}

/** The best English narration voice available, preferring British, local, high-quality voices. */
private fun pickNarrationVoice(engine: TextToSpeech): Voice? {
    // Reading the voices can fail; then no voice is picked and the caller keeps the default.
    val voices = runCatching { engine.voices }.getOrNull().orEmpty()
    // An empty list of voices, or one that could not be read, picks nothing.
    if (voices.isEmpty()) return null
    fun score(v: Voice): Int {
        val features = v.features ?: emptySet()
        // Legacy voices and those below normal quality score Int.MIN_VALUE and can never be
        // picked.
        if (v.name?.contains("legacy", true) == true || features.any { it.contains("legacy", true) }) {
            return Int.MIN_VALUE
        }
        if (v.quality < Voice.QUALITY_NORMAL) return Int.MIN_VALUE
        var s = 0
        // Voices that are not English score Int.MIN_VALUE / 2, so the check at the end rejects
        // them as well.
        if (!v.locale?.language.equals("en", true)) return Int.MIN_VALUE / 2
        if (v.locale?.country.equals("GB", true)) s += 4_000
        if (!v.isNetworkConnectionRequired) s += 800
        // Take an en-GB local voice with quality 400 and latency 200: 4000 + 800 + 4000 − 200 =
        // 8600. The British bonus outweighs the local bonus, so a network GB voice beats a local
        // voice from another English country of the same quality.
        s += v.quality * 10
        s -= v.latency
        return s
    }
    // The best voice is returned only if it is an acceptable English voice. Otherwise null keeps
    // the engine's current voice.
    return voices.maxByOrNull(::score)?.takeIf { score(it) > Int.MIN_VALUE / 2 }
}

// -- Stage drawing ------------------------------------------------------------

/** The keyboard spans 94% of the width; landscape gets taller keys than portrait. */
private fun DrawScope.drawIntroStage(
    step: IntroStep,
    elapsed: Int,
    slice: List<PlayNote>,
    bpm: Int,
    landscape: Boolean,
) {
    val demo = step.demo && slice.isNotEmpty()
    val keyGap = if (landscape) 3f else 2f
    val usable = size.width * 0.94f
    // The gaps are taken out of the usable width before it is split among the white keys. The 6 px
    // floor stops keys from shrinking to nothing on tiny canvases.
    val whiteW = ((usable - keyGap * (KeyboardLayout.whiteCount - 1)) / KeyboardLayout.whiteCount)
        .coerceAtLeast(6f)
    // Portrait demo steps get shorter keys (18% of the height against 22%), leaving room for the
    // staff above.
    val whiteH = size.height * if (landscape) 0.32f else if (demo) 0.18f else 0.22f
    val keysWidth = whiteW * KeyboardLayout.whiteCount + keyGap * (KeyboardLayout.whiteCount - 1)
    // The row of keys is centred horizontally.
    val left = (size.width - keysWidth) / 2f
    // A song step leads with the sheet-music window above the keys, so park the piano lower
    // to leave it room — like a sheet of music resting on the keyboard.
    val top = if (demo) size.height * if (landscape) 0.56f else 0.62f
        else (size.height - whiteH) / 2f
    val stage = Stage(left, top, whiteW, whiteH, keyGap)

    // Stand: a rounded dark panel the whole keyboard sits on.
    drawRoundRect(
        Color(0xFF4318B8),
        topLeft = Offset(left - 16f, top - 14f),
        size = Size(keysWidth + 32f, whiteH + 28f),
        cornerRadius = CornerRadius(22f, 22f),
    )

    // A song step lights its keys from the same beat as its sheet-music notes, so a note
    // lights exactly when its circle crosses the playhead.
    val play = if (demo) demoBeat(elapsed, bpm, slice) else -1.0
    // Non-demo steps use beat −1 and light no demo notes.
    val demoNow = if (demo) demoSounding(slice, play) else emptySet()

    val lit = HashMap<Int, Pair<IntroColor, Float>>()   // midi -> (color, opacity)
    for (cue in step.keys) {
        val a = introKeyAlpha(cue, elapsed)
        if (a > 0f) lit[cue.midi] = cue.color to a
    }
    // A sounding demo note overrides any cue on the same key with full yellow.
    for (midi in demoNow) lit[midi] = IntroColor.YELLOW to 1f

    // The staff is drawn before the keys and is sized from the keyboard's top edge.
    if (demo) drawDemoStaff(slice, play, top)

    // White keys first, then black over them so the keys read layered.
    for (spec in KeyboardLayout.keys) {
        if (spec.black) continue
        val glow = lit[spec.midi]
        val fill = if (glow == null) IdleWhite
            else if (glow.first == IntroColor.CYAN) blend(IdleWhite, Cyan, glow.second)      // grow in
            else blend(IdleWhite, Yellow, glow.second)
        // Soft halo under lit keys.
        if (glow != null && glow.second > 0.04f) {
            // Halos below 4% opacity are skipped.
            drawRoundRect(
                color = (if (glow.first == IntroColor.CYAN) Cyan else Yellow).copy(alpha = 0.38f * glow.second),
                topLeft = Offset(left + spec.whiteIndex * stage.step - 7f, top - 8f),
                size = Size(whiteW + 14f, whiteH * 0.72f),
                cornerRadius = CornerRadius(whiteW * 0.2f, whiteW * 0.2f),
            )
        }
        drawRoundRect(
            color = fill,
            topLeft = Offset(left + spec.whiteIndex * stage.step, top),
            size = Size(whiteW, whiteH),
            cornerRadius = CornerRadius(whiteW * 0.12f, whiteW * 0.12f),
        )
    }
    for (spec in KeyboardLayout.keys) {
        if (!spec.black) continue
        val glow = lit[spec.midi]
        // Black keys get their own halo, drawn over the white keys and under the black key itself.
        if (glow != null && glow.second > 0.04f) {
            val c = if (glow.first == IntroColor.CYAN) Cyan else Yellow
            val cx = stage.centerX(spec.midi)
            drawRoundRect(
                c.copy(alpha = 0.55f * glow.second),
                topLeft = Offset(cx - stage.blackW / 2f - 5f, top - 6f),
                size = Size(stage.blackW + 10f, stage.blackH * 0.55f),
                cornerRadius = CornerRadius(stage.blackW * 0.3f, stage.blackW * 0.3f),
            )
        }
        val fill = if (glow == null) IdleBlack
            else if (glow.first == IntroColor.CYAN) blend(IdleBlack, Color(0xFFBFFFF8), glow.second)
            else blend(IdleBlack, Yellow, glow.second)
        val cx = stage.centerX(spec.midi)
        drawRoundRect(
            color = fill,
            topLeft = Offset(cx - stage.blackW / 2f, top),
            size = Size(stage.blackW, stage.blackH),
            cornerRadius = CornerRadius(stage.blackW * 0.18f, stage.blackW * 0.18f),
        )
    }

    val paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    // Note names on the keytops, for the cues that ask for them once they are mostly visible.
    for (cue in step.keys) {
        if (!cue.showName) continue
        if (introKeyAlpha(cue, elapsed) < 0.4f) continue
        val spec = KeyboardLayout.spec(cue.midi) ?: continue
        // Black keys and yellow-lit keys get the darker label brown; other keys get the lighter
        // brown.
        val colour = if (spec.black || lit[cue.midi]?.first == IntroColor.YELLOW)
            android.graphics.Color.rgb(44, 36, 28) else android.graphics.Color.rgb(90, 70, 50)
        paint.color = colour
        // The label size is whichever of the two limits is smaller, so it fits both narrow and
        // short keys.
        paint.textSize = minOf(whiteW * 0.42f, whiteH * 0.16f)
        // Labels sit at 78% down the key they belong to, so black-key labels stay on the black
        // key.
        val y = if (spec.black) top + stage.blackH * 0.78f else top + whiteH * 0.78f
        drawContext.canvas.nativeCanvas.drawText(noteLetter(cue.midi), stage.centerX(cue.midi), y, paint)
    }

    // The hand, then the callout with the step's label pointing at its key.
    if (step.hand != null && step.anchor != null && step.finger != null) {
        drawCartoonHand(
            stage, step.hand, step.anchor, step.finger,
            slide = introHandSlide(step, elapsed), press = introPress(step, elapsed), paint,
        )
    }
    val arrowAt = run {
        val a = introLabelAlpha(step, elapsed)
        // The callout needs a non-blank label and a target key, either arrowMidi or the anchor.
        if (a > 0f && !step.label.isNullOrBlank() && (step.arrowMidi ?: step.anchor) != null) a
        else 0f
    }
    if (arrowAt > 0f) {
        // The check above ensures the label and the target are not null here.
        drawCallout(stage, step.label!!, step.arrowMidi ?: step.anchor!!, arrowAt, paint)
    }
}

/**
 * A staff above the keys: the demo notes scroll toward a playhead as plain circles. A note
 * turns yellow while it sounds at the line — the same colour as the keys it lights — so the
 * eye can jump between reading and playing. When the space above the keyboard is too small,
 * no staff is drawn.
 */
private fun DrawScope.drawDemoStaff(slice: List<PlayNote>, beat: Double, keyboardTop: Float) {
    val margin = 64.dp.toPx()
    val top = margin
    val bottom = keyboardTop - 18.dp.toPx()
    // If less than 40 px is left between the top margin and the keyboard, no staff is drawn.
    if (bottom - top < 40f) return
    // Clefs choose themselves from the music: bass alone reads as a bass staff, anything
    // reaching c' or above belongs under the treble, and only a piece spanning both gets
    // the grand staff.
    val hasBass = slice.any { it.midi < 60 }
    // A slice with no bass notes, including an empty one, shows a treble staff alone.
    val hasTreble = slice.any { it.midi >= 60 } || !hasBass
    val showGrand = hasBass && hasTreble
    // The staff step divides the area into 14.5 steps for a grand staff or 8 for a single
    // one, capped at 22dp.
    val staffStep = ((bottom - top) / if (showGrand) 14.5f else 8f).coerceAtMost(22.dp.toPx())
    // A single staff sits at 62% of the area; the grand staff splits at 5.2 and 6.2 steps.
    val trebleBottom = top + if (showGrand) 5.2f * staffStep else (bottom - top) * 0.62f
    // The bass staff's top line sits 6.2 steps below the treble's bottom line. A 290 px
    // grand-staff area gives a step of 290 / 14.5 = 20 px, unless 22 dp is smaller.
    val bassTop = trebleBottom + 6.2f * staffStep
    val left = 28.dp.toPx()
    val right = size.width - 16.dp.toPx()
    val playheadX = size.width * 0.20f
    val pxPerBeat = size.width * 0.11f

    val lineColour = Color.White.copy(alpha = 0.9f)
    if (hasTreble) repeat(5) { i ->
        val y = trebleBottom - i * staffStep
        drawLine(lineColour, Offset(left, y), Offset(right, y), 2f)
    }
    if (hasBass) repeat(5) { i ->
        val y = bassTop + i * staffStep
        drawLine(lineColour, Offset(left, y), Offset(right, y), 2f)
    }
    // Playhead — the moment a note "sounds".
    drawLine(Color.White, Offset(playheadX, top), Offset(playheadX, bottom), 3f)

    val paint = Paint().apply { isAntiAlias = true; color = android.graphics.Color.WHITE; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    paint.textSize = staffStep * 0.9f
    if (hasTreble) {
        drawContext.canvas.nativeCanvas.drawText("G", left + 10.dp.toPx(), trebleBottom - staffStep, paint)
    }

    // The notes in view; those scrolled past either edge are skipped.
    val sounding = demoSounding(slice, beat)
    for (note in slice) {
        val tx = readingStaffX(playheadX, pxPerBeat, note.startBeat, beat)
        if (tx < left || tx > right) continue
        // Each diatonic step moves a note by half a staff step, one line or space. A diatonic
        // value of 37 lands on the bottom treble line and 33 on the top bass line.
        val treble = note.midi >= 60 || !hasBass
        val y = if (treble) trebleBottom - (diatonic(note.midi) - 37) * (staffStep / 2f)
            else bassTop + (33 - diatonic(note.midi)) * (staffStep / 2f)
        // A circle turns yellow only if its pitch is sounding and it starts within half a beat of
        // the playhead. A later note of the same pitch stays white.
        val hot = note.midi in sounding && abs(note.startBeat - beat) < 0.5  // right at the line
        drawCircle(
            color = if (hot) Yellow else Color.White,
            radius = staffStep * 0.42f,
            center = Offset(tx, y),
        )
    }
}

/** A warm cartoon hand sitting on the keys with the expected finger pressing in time. */
private fun DrawScope.drawCartoonHand(
    stage: Stage, hand: Hand, anchor: Int, finger: Int, slide: Float, press: Float, paint: Paint,
) {
    // Slide lifts the hand up from below the keys into its final pose.
    val arrive = easeInOut(slide)
    // The hand is not drawn until it has eased in past 2%.
    if (arrive <= 0.02f) return
    // At the start of the slide the hand sits 1.45 key heights lower and rises into place as
    // arrive reaches 1.
    val slideDrop = (1f - arrive) * stage.whiteH * 1.45f
    fun xOf(f: Int): Float = stage.centerX(placedFingerMidi(hand, anchor, finger, f))

    val tone = Skin
    val outline = Ink
    val w = stage.whiteW * 0.62f          // finger thickness
    val lens = floatArrayOf(0.42f, 0.62f, 0.68f, 0.64f, 0.52f).map { it * stage.whiteH }
    val baseY = stage.top + stage.whiteH * 0.58f + slideDrop
    // xs[f - 1] is the x of finger f (1 is the thumb), each placed over its own key.
    val xs = FloatArray(5) { xOf(it + 1) }

    // Fingers: soft rounded capsules rising from the knuckles.
    val fillPath = { f: Int, x: Float, top: Float, len: Float ->
        val pressOffset = press.takeIf { f == finger }?.times(stage.whiteH * 0.06f) ?: 0f
        drawRoundRect(tone, topLeft = Offset(x - w / 2f, top - pressOffset), size = Size(w, len), cornerRadius = CornerRadius(w / 2f, w / 2f))
    }
    // Draw far fingers first so nearer ones overlap cleanly.
    val order = if (hand == Hand.RIGHT) listOf(5, 4, 3, 2) else listOf(2, 3, 4, 5)
    // The order lists only fingers 2 to 5; the thumb is drawn separately at an angle.
    for (f in order) fillPath(f, xs[f - 1], baseY, lens[f - 1])
    // Palm: a rounded block spanning the fingers.
    val palmLeft = minOf(xs[1], xs[4]) - w * 0.55f
    val palmRight = maxOf(xs[1], xs[4]) + w * 0.55f
    val palmTop = baseY + lens[2] * 0.38f
    val palmH = stage.whiteH * 0.46f
    drawRoundRect(tone, topLeft = Offset(palmLeft, palmTop), size = Size(palmRight - palmLeft, palmH), cornerRadius = CornerRadius(w * 0.95f, w * 0.95f))
    // Thumb: a thicker capsule angled off the side.
    val thumbW = w * 1.15f
    val thumbLen = lens[0]
    val thumbX = xs[0]
    // Only a thumb that is the expected finger moves with press.
    val thumbTop = baseY + stage.whiteH * 0.04f + (if (finger == 1) -stage.whiteH * press * 0.04f else 0f)
    // The thumb tilts in opposite directions for the two hands, mirroring the pose.
    val angle = if (hand == Hand.RIGHT) -36f else 36f
    val thumbPivot = Offset(thumbX, thumbTop + thumbLen * 0.78f)
    rotate(angle, pivot = thumbPivot) {
        drawRoundRect(tone, topLeft = Offset(thumbX - thumbW / 2f, thumbTop), size = Size(thumbW, thumbLen), cornerRadius = CornerRadius(thumbW / 2f, thumbW / 2f))
    }

    // Cartoon outlines so the little hand reads as a hand, not a blob.
    val ol = Stroke(width = (w * 0.09f).coerceIn(2.4f, 4.2f), cap = StrokeCap.Round)
    // The outlines repeat the finger, palm and thumb geometry, so a change to the shapes above
    // must be made here too. The stroke width stays between 2.4 and 4.2 px.
    for (f in order) {
        drawRoundRect(outline, topLeft = Offset(xs[f - 1] - w / 2f, baseY - (if (f == finger) stage.whiteH * press * 0.06f else 0f)), size = Size(w, lens[f - 1]), cornerRadius = CornerRadius(w / 2f, w / 2f), style = ol)
    }
    drawRoundRect(outline, topLeft = Offset(palmLeft, palmTop), size = Size(palmRight - palmLeft, palmH), cornerRadius = CornerRadius(w * 0.95f, w * 0.95f), style = ol)
    rotate(angle, pivot = thumbPivot) {
        drawRoundRect(outline, topLeft = Offset(thumbX - thumbW / 2f, thumbTop), size = Size(thumbW, thumbLen), cornerRadius = CornerRadius(thumbW / 2f, thumbW / 2f), style = ol)
    }
    // A soft crease on the palm between thumb and index finger.
    val crease = Path().apply {
        // The crease starts slightly to the palm side of the thumb, mirrored for the left hand.
        moveTo(xs[0] + if (hand == Hand.RIGHT) w * 0.2f else -w * 0.2f, palmTop + palmH * 0.18f)
        quadraticBezierTo((xs[0] + xs[1]) / 2f, palmTop + palmH * 0.42f, xs[1], palmTop + palmH * 0.12f)
    }
    drawPath(crease, outline, style = Stroke(width = ol.width * 0.85f, cap = StrokeCap.Round))
    paint.alpha = 255
}

/**
 * The step's label with a curved arrow pointing down at its key. When the key sits on the
 * right part of the screen the label goes to its left, so it never runs off-screen.
 */
private fun DrawScope.drawCallout(
    stage: Stage, text: String, arrowMidi: Int, alpha: Float, paint: Paint,
) {
    val target = Offset(stage.centerX(arrowMidi), stage.top + 4f)
    // Place the text above the keys, growing gently as it fades in.
    val textX = target.x
    // Keys right of 42% of the width put the label 4.2 white keys to their left, right-aligned.
    // Others put it to the right, left-aligned.
    val fromLeft = textX > size.width * 0.42f
    val settleX = target.x + (if (fromLeft) -1f else 1f) * stage.whiteW * 4.2f
    val settleY = stage.top - stage.whiteH * 0.22f
    paint.color = Yellow.toArgb()
    // The alpha is clamped to the 0–255 range Paint accepts.
    paint.alpha = (255 * alpha).toInt().coerceIn(0, 255)
    // The text grows from 28% to 44% of the key height as alpha goes from 0 to 1.
    paint.textSize = stage.whiteH * (0.28f + 0.16f * alpha)
    paint.textAlign = if (fromLeft) Paint.Align.RIGHT else Paint.Align.LEFT
    paint.isFakeBoldText = true
    drawContext.canvas.nativeCanvas.drawText(text, settleX, settleY, paint)

    // A gentle curved arrow from the text down to the key, with a crisp head.
    val from = Offset(if (fromLeft) settleX + 6f else settleX - 6f, settleY + 10f)
    val to = target
    val bow = Path().apply {
        moveTo(from.x, from.y)
        quadraticBezierTo((from.x + to.x) / 2f, stage.top - stage.whiteH * 0.72f, to.x, to.y)
    }
    drawPath(bow, Color.White.copy(alpha = alpha), style = Stroke(width = 4f, cap = StrokeCap.Round))
    // The arrowhead's barbs point back toward the side the label is on.
    val dx = if (fromLeft) 1f else -1f
    val head = Path().apply {
        moveTo(to.x, to.y)
        lineTo(to.x - 10f * dx, to.y - 12f)
        lineTo(to.x - 2f * dx, to.y - 4f)
        close()
    }
    drawPath(head, Color.White.copy(alpha = alpha))
    // The paint is shared with other text drawn this frame, so its opacity is restored.
    paint.alpha = 255
}

private fun blend(a: Color, b: Color, t: Float): Color {
    // t is clamped, so a fade value outside 0..1 cannot overshoot either colour. The result is
    // always opaque; at t = 0.5 each channel is the midpoint.
    val k = t.coerceIn(0f, 1f)
    return Color(a.red + (b.red - a.red) * k, a.green + (b.green - a.green) * k, a.blue + (b.blue - a.blue) * k, 1f)
}
