/*
 * Draws the play screen for one piece. PlayScreen obtains the PlayViewModel for the route
 * arguments and mirrors the intro phase into the shared introCovering flag. It also starts or
 * stops the chosen input whenever the piece becomes playable. The phase chooses between loading,
 * error, the intro and PlayReady. PlayReady lays out the header, counters, coach card, controls,
 * score and keyboard around one horizontal scroll offset. Piece actions go to view model methods;
 * the composables keep only layout state such as that offset and the pulse animation. Results
 * overlays the finished attempt and swallows touches beneath it.
 */
package com.welvino.ui.play

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welvino.WelviNoApp
import com.welvino.domain.HandFilter
import com.welvino.domain.InputMode
import com.welvino.domain.KeyboardGeometry
import com.welvino.domain.PlayMode
import com.welvino.domain.ScoreView
import com.welvino.ui.components.ErrorPane
import com.welvino.ui.components.LoadingPane
import com.welvino.ui.components.StarRow
import com.welvino.ui.intro.IntroScreen
import com.welvino.ui.mic.MicLevelRow
import kotlin.math.roundToInt

/**
 * Plays one lesson or song arrangement: its intro first when due, then the score over a keyboard
 * with the controls, and the results once the piece is done.
 */
@Composable
fun PlayScreen(
    kind: String,
    id: String,
    variant: String,
    replay: Boolean,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    val context = LocalContext.current
    // The application is cast directly to reach the container, which supplies the play settings,
    // preferences and introCovering flag used below.
    val container = (context.applicationContext as WelviNoApp).container
    // The factory is used only when this screen's store has no PlayViewModel yet. Later calls get
    // the existing instance, so the route arguments apply once.
    val vm: PlayViewModel = viewModel(factory = PlayViewModel.factory(container, kind, id, variant, replay))
    // Collection pauses while the screen is below STARTED and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    val play by container.playSettings.settings.collectAsStateWithLifecycle()
    val prefs = container.prefs
    // Read on every recomposition; the answer to the system prompt bumps micEpoch, which recomposes.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    val intro = state.phase == PlayUiState.Phase.Intro
    // Keyed on intro, so the flag is rewritten on every phase change. onDispose clears it when the
    // phase changes or the screen leaves, so a closed screen never leaves the flag set.
    DisposableEffect(intro) {
        container.introCovering.value = intro
        onDispose { container.introCovering.value = false }
    }

    // The chosen input listens only while the piece is playable. The microphone waits for the
    // permission, or for an answer to its prompt, so a refusal is reported.
    val ready = state.phase == PlayUiState.Phase.Ready
    // The effect restarts when any of its four keys changes, cancelling the previous run before
    // the new one decides.
    LaunchedEffect(ready, state.input, granted, prefs.micEpoch) {
        // Outside Ready nothing is started or stopped here.
        if (!ready) return@LaunchedEffect
        when (state.input) {
            InputMode.TOUCH -> vm.stopExternalInput()
            InputMode.MIDI -> vm.startMidi()
            // When permission is denied but micAsked is true, startMic still runs so the view
            // model can report it. When neither holds, nothing starts until the prompt's answer
            // bumps micEpoch.
            InputMode.MIC -> if (granted || prefs.micAsked) vm.startMic()
        }
    }

    when (state.phase) {
        PlayUiState.Phase.Loading -> LoadingPane()
        PlayUiState.Phase.Error -> ErrorPane(state.error)
        // Skip and natural finish both call completeIntro, so either path leaves the intro the
        // same way.
        PlayUiState.Phase.Intro -> IntroScreen(
            steps = state.introSteps,
            notes = state.notes,
            bpm = state.bpm,
            speak = play.spokenNarration,
            onChime = vm::playIntroChime,
            onPop = vm::playIntroPop,
            onSkip = vm::completeIntro,
            onFinished = vm::completeIntro,
            onDemoNote = vm::demoNote,
            onStopSound = vm::stopDemo,
        )
        // Only the Ready phase gets the note-label setting and the permission result; the intro
        // reads just the narration setting.
        PlayUiState.Phase.Ready -> PlayReady(state, vm, play.noteLabels, granted, onBack, onNavigate)
    }
}

@Composable
private fun PlayReady(
    state: PlayUiState,
    vm: PlayViewModel,
    showLabels: Boolean,
    micGranted: Boolean,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    val density = LocalDensity.current
    // The dp sizes are converted to pixels once per density, so the geometry is rebuilt only when
    // density changes.
    val geometry = remember(density) { with(density) { KeyboardGeometry(40.dp.toPx(), 2.dp.toPx(), 120.dp.toPx()) } }
    // One horizontal offset shared by the falling notes and the keys, so they stay aligned.
    var scroll by remember { mutableFloatStateOf(0f) }
    // One transition feeds the falling notes: pulse rises from 0 to 1 over 700 ms, falls back, and
    // repeats forever.
    val pulse by rememberInfiniteTransition(label = "pulse")
        .animateFloat(0f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "pulse")

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                Column(Modifier.weight(1f)) {
                    Text(state.title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        state.subtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // clock shows elapsed seconds as m:ss, so 75 becomes 1:15.
                Text(clock(state.elapsedSec), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(end = 16.dp))
            }
            Text(
                "${state.correct} correct · ${state.wrong} wrong · ${state.missed} missed",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // The card stays until Got it calls dismissCoach; whether it shows is decided entirely
            // by state.
            if (state.coachVisible) {
                Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(state.coach, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                        TextButton(onClick = vm::dismissCoach) { Text("Got it") }
                    }
                }
            }
            Controls(state, vm)
            // Only MIDI and microphone inputs add a status line under the controls; touch adds
            // nothing.
            when (state.input) {
                InputMode.TOUCH -> Unit
                InputMode.MIDI -> Text(
                    if (state.midiNames.isEmpty()) "No MIDI keyboard connected"
                    else "Connected: ${state.midiNames.joinToString()}",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                InputMode.MIC -> {
                    // micGranted passes on the permission result read in PlayScreen.
                    MicLevelRow(state.micRms, state.heardNote, micGranted, compact = true)
                    state.micMessage?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(horizontal = 16.dp))
                    }
                }
            }
            // BoxWithConstraints supplies the pixel width left for score and keyboard, and that
            // width bounds the scroll.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                val viewport = constraints.maxWidth.toFloat()
                // maxScroll is how much wider the content is than the view. For 3000 px of content
                // in a 1080 px view it is 1920, and a keyboard narrower than the view gives 0, so
                // nothing scrolls.
                val maxScroll = (geometry.contentWidth - viewport).coerceAtLeast(0f)
                // Centre the piece's keys, again whenever the piece or the hands change.
                LaunchedEffect(state.scrollKey, maxScroll) {
                    // With the focus key centred at 1500 px in a 1080 px view, scroll becomes 1500
                    // - 540 = 960. Near either end the clamp stops at 0 or maxScroll instead of
                    // showing empty space.
                    scroll = (geometry.centerX(state.focusMidi) - viewport / 2f).coerceIn(0f, maxScroll)
                }
                Column(Modifier.fillMaxSize()) {
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        if (state.view == ScoreView.FALLING) {
                            // The notes get the offset as a lambda and report drags back. A drag
                            // of dx lowers scroll by dx, clamped to 0..maxScroll, so the keyboard
                            // below moves with it.
                            FallingNotes(
                                state, geometry, { scroll },
                                { dx -> scroll = (scroll - dx).coerceIn(0f, maxScroll) },
                                maxScroll, pulse, showLabels, Modifier.fillMaxSize(),
                            )
                        } else {
                            // The staff does not take the shared offset, and readingScroll is true
                            // only in Wait mode.
                            StaffCanvas(state, showLabels, readingScroll = state.mode == PlayMode.WAIT, Modifier.fillMaxSize())
                        }
                        // When a count-in number is set it is drawn over the centre of the score;
                        // null draws nothing.
                        state.countInNumber?.let {
                            Text("$it", style = MaterialTheme.typography.displaySmall, modifier = Modifier.align(Alignment.Center))
                        }
                    }
                    // Presses and releases go straight to onKeyDown and onKeyUp. Pressed keys,
                    // expected keys, fingers and flashes all come from state, so the highlights
                    // change only when state does.
                    PianoKeyboard(
                        geometry, { scroll }, state.pressed, state.expectedMidis, state.fingers, state.flashes,
                        showLabels, vm::onKeyDown, vm::onKeyUp,
                        Modifier.fillMaxWidth().semantics { contentDescription = "Piano keyboard" },
                    )
                }
            }
        }
        // Drawn last in the outer Box, so it lies above the whole play area.
        if (state.showResults) Results(state, vm, onBack, onNavigate)
    }
}

/** Mode, hands, view, tempo, input and the listen / pause / intro actions, in one scrolling row. */
@Composable
private fun Controls(state: PlayUiState, vm: PlayViewModel) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each chip is selected by comparing state with its value. A tap only asks the view model,
        // so the highlight moves once the new state arrives.
        listOf(PlayMode.WAIT to "Wait", PlayMode.TIMED to "Timed").forEach { (mode, label) ->
            FilterChip(state.mode == mode, { vm.setMode(mode) }, { Text(label) })
        }
        listOf(HandFilter.RIGHT to "Right", HandFilter.LEFT to "Left", HandFilter.BOTH to "Both").forEach { (hand, label) ->
            FilterChip(state.hand == hand, { vm.setHand(hand) }, { Text(label) })
        }
        listOf(ScoreView.FALLING to "Falling", ScoreView.STAFF to "Staff").forEach { (view, label) ->
            FilterChip(state.view == view, { vm.setView(view) }, { Text(label) })
        }
        // Tempo steps by 5 BPM in either direction; any limit on the range is left to setBpm.
        IconButton(onClick = { vm.setBpm(state.bpm - 5) }) { Icon(Icons.Filled.Remove, contentDescription = "Slower") }
        Text("${state.bpm} BPM", style = MaterialTheme.typography.labelLarge)
        IconButton(onClick = { vm.setBpm(state.bpm + 5) }) { Icon(Icons.Filled.Add, contentDescription = "Faster") }
        listOf(InputMode.TOUCH to "Touch", InputMode.MIDI to "Keyboard", InputMode.MIC to "Microphone").forEach { (input, label) ->
            FilterChip(state.input == input, { vm.setInput(input) }, { Text(label) })
        }
        // The chip reads Stop while state.listening is true and Listen otherwise.
        FilterChip(state.listening, vm::toggleListen, { Text(if (state.listening) "Stop" else "Listen") })
        // Pause is offered only in Timed mode.
        if (state.mode == PlayMode.TIMED) {
            FilterChip(state.paused, vm::togglePause, { Text(if (state.paused) "Resume" else "Pause") })
        }
        TextButton(onClick = vm::replayIntro) { Text("Replay intro") }
    }
}

/** The finished attempt over the play screen; it takes the touches meant for what lies beneath. */
@Composable
private fun Results(state: PlayUiState, vm: PlayViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).pointerInput(Unit) {
            // Every pointer change is consumed in an endless loop, so touches on the dimmed area
            // never reach the keyboard or controls below while the overlay is composed.
            awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
        },
        contentAlignment = Alignment.Center,
    ) {
        Card(Modifier.padding(24.dp)) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.title, style = MaterialTheme.typography.headlineSmall)
                StarRow(state.stars, Modifier.padding(vertical = 8.dp))
                // accuracy is a 0..1 fraction shown as a whole percentage, so 0.876 reads as 88%.
                Text("${(state.accuracy * 100).roundToInt()}% accuracy", style = MaterialTheme.typography.titleMedium)
                Text("Correct ${state.correct} · Wrong ${state.wrong} · Missed ${state.missed}", style = MaterialTheme.typography.bodyMedium)
                Text("Time ${clock(state.elapsedSec)}", style = MaterialTheme.typography.bodyMedium)
                Button(onClick = vm::practiceAgain, modifier = Modifier.padding(top = 12.dp)) { Text("Practice again") }
                val next = state.nextRoute
                // The next button needs both a title and a route. nextRoute is copied to a local
                // so the null check smart-casts it for the click.
                if (state.nextTitle != null && next != null) {
                    Button(onClick = { onNavigate(next) }) { Text("Next: ${state.nextTitle}") }
                }
                TextButton(onClick = onBack) { Text("Back") }
            }
        }
    }
}

/** Seconds as m:ss. */
private fun clock(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
