/*
 * Runs one play session for a single piece. Start-up waits for the saved settings and a ready
 * catalog, then resolves the piece and opens either its intro or a ready attempt. Touch, MIDI and
 * microphone input all pass through judgeIncoming into a PlayJudge that is rebuilt on every
 * restart. One coroutine slot, runner, holds either the listen playback or the timed clock. All
 * these private fields are shared mutable state, and every change ends with publish, which
 * rebuilds the whole PlayUiState snapshot from them.
 */
package com.welvino.ui.play

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.welvino.AppContainer
import com.welvino.audio.MicSnapshot
import com.welvino.audio.MidiInput
import com.welvino.domain.Catalog
import com.welvino.domain.HandFilter
import com.welvino.domain.InputMode
import com.welvino.domain.IntroStep
import com.welvino.domain.JudgeOutcome
import com.welvino.domain.NoteStatus
import com.welvino.domain.PitchEvent
import com.welvino.domain.PlayJudge
import com.welvino.domain.PlayMode
import com.welvino.domain.PlayNote
import com.welvino.domain.Playable
import com.welvino.domain.SavedPlaySettings
import com.welvino.domain.ScoreView
import com.welvino.domain.inputForSession
import com.welvino.domain.handForPiece
import com.welvino.domain.matches
import com.welvino.domain.modeForPiece
import com.welvino.domain.noteLabel
import com.welvino.domain.playable
import com.welvino.domain.tempoForPiece
import com.welvino.domain.viewForPiece
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/**
 * Drives a play session: loads the piece and the saved settings, judges notes from touch, MIDI
 * and microphone, runs the listen and timed clocks, and publishes [PlayUiState].
 *
 * Saved settings (mode/hand/view/tempo/input) are loaded once on start and written back on change.
 */
class PlayViewModel(
    internal val container: AppContainer,
    private val kind: String,
    private val id: String,
    private val variant: String,
    private val replayIntro: Boolean,
) : ViewModel() {
    /**
     * Only publish writes this flow, and each write replaces the whole snapshot.
     */
    private val _state = MutableStateFlow(PlayUiState())
    val state: StateFlow<PlayUiState> = _state.asStateFlow()

    private var playable: Playable? = null
    private var allNotes: List<PlayNote> = emptyList()
    /**
     * Starts with no notes, so publishing before load shows nothing expected; restartAttempt and
     * toggleListen replace it with the filtered notes and current mode.
     */
    internal var judge = PlayJudge(emptyList(), PlayMode.WAIT)
    private var mode = PlayMode.WAIT
    private var hand = HandFilter.BOTH
    private var view = ScoreView.FALLING
    private var inputMode = InputMode.MIC
    /**
     * Kept within 40..168 by setBpm; the listen loop reads it on every frame, so a tempo change
     * takes effect while it plays.
     */
    internal var bpm = 80
    internal var beatsPerMeasure = 4
    /**
     * Set from the piece's beats per measure clamped to 2..4, so 3/4 counts in 3 beats and 6/8
     * counts in 4.
     */
    internal var countIn = 4
    /**
     * In Timed mode an attempt starts at minus the count-in, so negative beats are the count-in.
     */
    internal var beat = 0.0
    private var phase = PlayUiState.Phase.Loading
    /**
     * Single slot shared by the listen loop and the timed loop; whatever starts one cancels the
     * previous job first.
     */
    private var runner: Job? = null
    /**
     * Guards progress recording so finish and onCleared write at most once per attempt.
     */
    private var recorded = false
    private var startedAt = System.currentTimeMillis()
    /**
     * When set, elapsed returns it, which stops the on-screen clock at the finish time.
     */
    private var frozenSec: Int? = null
    internal var showResults = false
    private var stars = 0
    private var accuracy = 0f
    internal var paused = false
    internal var listening = false

    private var title = ""; private var subtitle = ""
    private var coach = ""; private var coachVisible = false
    private var micRms = 0f; private var heardNote: String? = null
    internal var midiNames: List<String> = emptyList(); internal var micMessage: String? = null
    private var error: String? = null
    private var nextTitle: String? = null; private var nextRoute: String? = null
    private var introSteps: List<IntroStep> = emptyList()
    private var progressId = ""

    /**
     * Number of fingers currently down per MIDI key.
     */
    private val touchCounts = HashMap<Int, Int>()
    /**
     * Keys held on the MIDI device; a Set so a repeated note-on is neither sounded nor judged
     * twice.
     */
    private val midiHeld = HashSet<Int>()
    /**
     * The microphone tracks at most one sounding note at a time.
     */
    private var micHeldNote: Int? = null
    /** Flash per played key, keyed by MIDI note, stamped with [flashSerial]. */
    private val flashes = HashMap<Int, Flash>()
    /**
     * Increases on every flash and is published as feedbackTick, so each judgement is a distinct
     * event even on the same key.
     */
    private var flashSerial = 0
    private var feedbackCorrect = true
    /**
     * Time of the last accepted microphone level update, used for throttling in onMicLevel.
     */
    private var lastLevelNs = 0L

    /**
     * Device callbacks are moved onto viewModelScope before they touch state; `.let {}` discards
     * the Job so each override returns Unit.
     */
    private val midiListener = object : MidiInput.Listener {
        override fun onNote(midi: Int, on: Boolean, velocity: Int) = viewModelScope.launch { handleMidi(midi, on, velocity) }.let {}
        override fun onDevicesChanged(names: List<String>) = viewModelScope.launch { midiNames = names; publish() }.let {}
    }

    init {
        viewModelScope.launch {
            // Settings are awaited before the catalog, and only the first Ready catalog is used;
            // later catalog updates do not reload the piece.
            val saved = container.playSettings.awaitSettings()
            val catalog = container.catalog.filterIsInstance<Catalog.Ready>().first()
            val p = catalog.playable(kind, id, variant)
            if (p == null) {
                phase = PlayUiState.Phase.Error; error = "That piece isn't in the library."
                publish(); return@launch
            }
            load(p, saved, replayIntro)
        }
        /** Refreshes the elapsed-time display once a second while playing. */
        viewModelScope.launch {
            // Runs until viewModelScope is cancelled; intro, loading, error and results screens
            // are skipped because their clock does not move.
            while (true) {
                delay(1_000)
                if (phase == PlayUiState.Phase.Ready && !showResults) {
                    publish()
                }
            }
        }
    }

    /** ── Intro ───────────────────────────────────────────────────────────── */

    fun completeIntro() {
        // Only leaves the intro once; the intro is marked seen under the piece's progress id, and
        // the attempt clock starts here rather than at load.
        if (phase != PlayUiState.Phase.Intro) return
        viewModelScope.launch { container.playSettings.markIntroSeen(progressId) }
        coachVisible = false; container.piano.stopAll(); phase = PlayUiState.Phase.Ready
        startedAt = System.currentTimeMillis(); restartAttempt()
    }

    fun replayIntro() {
        if (introSteps.isEmpty() || phase == PlayUiState.Phase.Intro) return
        // Everything that could still be sounding or listening is stopped before the intro is
        // shown again.
        runner?.cancel(); runner = null; container.midi.stop(); container.mic.stop(); container.piano.stopAll()
        listening = false; paused = false; showResults = false; phase = PlayUiState.Phase.Intro; publish()
    }

    fun demoNote(midi: Int, on: Boolean) {
        // Demo notes are accepted only during the intro and always use a fixed velocity of 0.8.
        if (phase != PlayUiState.Phase.Intro) return
        val p = container.piano
        if (on) p.noteOn(midi, 0.8f) else p.noteOff(midi)
    }

    fun stopDemo() = container.piano.stopAll()
    fun playIntroChime() = container.piano.playChime()
    fun playIntroPop() = container.piano.playPop()

    /** ── Controls ────────────────────────────────────────────────────────── */

    fun setMode(value: PlayMode) {
        // Ignored unless an attempt is ready; choosing the current mode again does not restart the
        // attempt.
        if (value == mode || phase != PlayUiState.Phase.Ready) return
        mode = value; viewModelScope.launch { container.playSettings.setMode(value) }
        beginFreshAttempt()
    }

    fun setHand(value: HandFilter) {
        if (value == hand || phase != PlayUiState.Phase.Ready) return
        hand = value; viewModelScope.launch { container.playSettings.setHand(value) }; beginFreshAttempt()
    }

    fun setView(value: ScoreView) {
        // Only changes the presentation, so the attempt is not restarted.
        view = value; viewModelScope.launch { container.playSettings.setView(value) }; publish()
    }

    fun setBpm(value: Int) {
        // Out-of-range values are clamped, for example 200 becomes 168 and 30 becomes 40; the
        // attempt keeps running.
        bpm = value.coerceIn(40, 168); viewModelScope.launch { container.playSettings.setTempo(bpm) }; publish()
    }

    /** Switches the input source and releases any notes held by the external inputs. */
    fun setInput(value: InputMode) {
        viewModelScope.launch { container.playSettings.setInput(value) }
        inputMode = value; container.midi.stop(); container.mic.stop()
        // The held MIDI notes and the microphone's note are released so they do not keep sounding
        // after the switch.
        midiHeld.onEach { container.piano.noteOff(it) }.clear()
        micHeldNote?.let { container.piano.noteOff(it) }; micHeldNote = null
        micMessage = null; micRms = 0f; heardNote = null; publish()
    }

    fun dismissCoach() { coachVisible = false; publish() }

    fun togglePause() {
        // Pausing only applies to a running Timed attempt that has notes.
        if (mode != PlayMode.TIMED || listening || showResults || judge.notes.isEmpty()) return
        paused = !paused
        // Resuming calls startTimed, which continues from the stored beat rather than restarting
        // the count-in.
        if (paused) { runner?.cancel(); runner = null; publish() } else startTimed()
    }

    /** Plays the whole piece out loud in score order so the learner can hear it first. */
    fun toggleListen() {
        // Pressing again while listening stops playback and restarts the attempt from scratch.
        if (showResults || phase != PlayUiState.Phase.Ready) return
        val played = allNotes.filter { it.hand.matches(hand) }
        if (played.isEmpty()) return
        if (listening) {
            listening = false; runner?.cancel(); container.piano.stopAll(); restartAttempt(); return
        }
        runner?.cancel(); listening = true; paused = false; showResults = false
        // A fresh judge is set up so the score shows unplayed notes while the piece plays.
        judge = PlayJudge(played, mode); beat = 0.0; flashes.clear(); publish()

        /* Sorted by start beat so the loop only advances an index through it. */
        val sorted = played.map { it.startBeat to it.midi }.sortedBy { it.first }
        // Playback runs half a beat past the end of the last note; a final note at beat 7.0
        // lasting 1.0 stops the loop at 8.5.
        val total = (played.maxOfOrNull { it.startBeat + it.durationBeats } ?: 0.0) + 0.5
        runner = viewModelScope.launch {
            var cursor = 0.0; var index = 0; var last = System.nanoTime(); var lastClickBeat = Int.MIN_VALUE
            while (listening && cursor <= total) {
                val now = System.nanoTime(); val delta = (now - last) / 1e9; last = now
                // Each frame's real time is capped at 0.1 s, so a stall skips little music; at 120
                // bpm a 16 ms frame advances 0.032 beats.
                cursor += delta.coerceIn(0.0, 0.1) * bpm / 60.0; beat = cursor
                /* Click once per whole beat, accenting the first beat of each measure. */
                val floor = kotlin.math.floor(cursor).toInt()
                if (floor >= 0 && floor != lastClickBeat) {
                    lastClickBeat = floor
                    // With 3 beats per measure, beats 0, 3 and 6 get the accented click.
                    container.piano.playClick(floorMod(floor, beatsPerMeasure) == 0)
                }
                // Several notes starting on the same beat are all started in one frame; they are
                // only released by stopAll.
                while (index < sorted.size && cursor >= sorted[index].first) { container.piano.noteOn(sorted[index].second); index++ }
                publish(); delay(16)
            }
            container.piano.stopAll()
            // Reaching here with listening still set means the piece played to its end, so a
            // normal attempt is restored.
            if (listening) { listening = false; restartAttempt() }
        }
    }

    /**
     * Unlike beginFreshAttempt, this always resets the recorded flag and the clock, even when
     * nothing was recorded yet.
     */
    fun practiceAgain() { recorded = false; frozenSec = null; startedAt = System.currentTimeMillis(); coachVisible = false; beginFreshAttempt() }

    /** ── Piano & input ───────────────────────────────────────────────────── */

    /** Touches are counted per key, so several fingers on one key sound and judge it only once. */
    fun onKeyDown(midi: Int) {
        val prior = touchCounts.getOrDefault(midi, 0); touchCounts[midi] = prior + 1
        // Only the first finger on a key sounds and judges it.
        if (prior == 0) { container.piano.noteOn(midi); judgeIncoming(midi) }
        publish()
    }

    fun onKeyUp(midi: Int) {
        val next = touchCounts.getOrDefault(midi, 0) - 1
        // A key-up without a matching key-down also lands here and just releases the note.
        if (next <= 0) { touchCounts.remove(midi); container.piano.noteOff(midi) } else touchCounts[midi] = next
        publish()
    }

    /** Stops the microphone and listens to MIDI input. */
    fun startMidi() {
        container.mic.stop()
        container.midi.start(midiListener)
    }

    /** Stops MIDI and listens to the microphone. */
    fun startMic() {
        container.midi.stop(); micMessage = null
        // The three callbacks carry pitch events, status messages and level snapshots; onMicLevel
        // moves onto viewModelScope itself. A false return means the microphone did not open.
        if (!container.mic.start({ e -> viewModelScope.launch { handlePitch(e) } },
                { message -> viewModelScope.launch { micMessage = message; publish() } },
                ::onMicLevel)) {
            micMessage = "Couldn't open the microphone."; publish()
        }
    }

    /** Stops MIDI and microphone input and releases any notes they hold. */
    fun stopExternalInput() { container.midi.stop(); container.mic.stop(); midiHeld.onEach { container.piano.noteOff(it) }.clear(); micHeldNote?.let { container.piano.noteOff(it) }; micHeldNote = null; publish() }

    private fun load(p: Playable, saved: SavedPlaySettings, forceIntro: Boolean) {
        playable = p; allNotes = p.notes
        // The coach panel starts visible only when the piece has coach text.
        title = p.title; subtitle = p.subtitle; coach = p.coach; coachVisible = p.coach.isNotBlank()
        /* The microphone counts as decided once it was asked for, or declined under the older preference. */
        val micDecided = container.prefs.micAsked || container.prefs.legacyDeclined()

        // Each setting is resolved by a helper that gets both the saved value and the piece's own
        // value.
        mode = modeForPiece(saved.mode, p.mode); hand = handForPiece(saved.hand, p.hand)
        view = viewForPiece(saved.view, p.view); bpm = tempoForPiece(saved.tempo, p.bpm)
        inputMode = inputForSession(saved.input, micDecided)
        beatsPerMeasure = p.beatsPerMeasure; countIn = p.beatsPerMeasure.coerceIn(2, 4)
        nextTitle = p.nextTitle; nextRoute = p.nextRoute; progressId = p.progressId
        introSteps = p.intro
        // A forced replay overrides both the showIntros preference and the seen list, but a piece
        // without intro steps never opens one.
        val shouldIntro = introSteps.isNotEmpty() && (forceIntro || (saved.showIntros && progressId !in saved.seenIntros))
        startedAt = System.currentTimeMillis()
        if (shouldIntro) { phase = PlayUiState.Phase.Intro; publish() } else { phase = PlayUiState.Phase.Ready; restartAttempt() }
    }

    /**
     * The clock only restarts after an attempt was recorded, so changing mode or hand mid-attempt
     * keeps the elapsed time running.
     */
    private fun beginFreshAttempt() { if (recorded) { recorded = false; frozenSec = null; startedAt = System.currentTimeMillis() }; showResults = false; restartAttempt() }

    private fun restartAttempt() {
        runner?.cancel(); runner = null; container.piano.stopAll()
        listening = false; paused = false; showResults = false; flashes.clear()
        val played = allNotes.filter { it.hand.matches(hand) }
        judge = PlayJudge(played, mode)
        // With a count-in of 4 a Timed attempt starts at beat -4.0; Wait mode starts at 0.
        beat = if (mode == PlayMode.TIMED) -countIn.toDouble() else 0.0
        if (mode == PlayMode.TIMED && judge.notes.isNotEmpty()) startTimed() else publish()
    }

    private fun startTimed() {
        // TimedLoop gets the current beat, so the same call serves a fresh start and a resume
        // after pause.
        runner?.cancel(); runner = viewModelScope.launch { TimedLoop(beat, this@PlayViewModel).run() }
    }

    internal fun handleMidi(midi: Int, on: Boolean, velocity: Int) {
        if (inputMode != InputMode.MIDI) return
        // Velocity is scaled into 0..1, so 64 plays at about 0.5; the note is sounded and judged
        // only when it was not already held.
        if (on) { if (midiHeld.add(midi)) { container.piano.noteOn(midi, velocity / 127f); judgeIncoming(midi) } }
        else if (midiHeld.remove(midi)) container.piano.noteOff(midi)
        publish()
    }

    /** Level updates are throttled to one per 80 ms unless the heard note changes. */
    internal fun onMicLevel(snap: MicSnapshot) {
        if (inputMode != InputMode.MIC) return
        val nowNs = System.nanoTime(); val note = snap.midi?.let { noteLabel(it) }
        // A snapshot within 80 ms of the last accepted one is dropped unless its note label
        // differs.
        if (nowNs - lastLevelNs < 80_000_000L && note == heardNote) return
        lastLevelNs = nowNs
        viewModelScope.launch {
            // The published note needs confidence of at least 0.45; otherwise it is cleared while
            // the level still updates.
            micRms = snap.rms; heardNote = snap.midi?.takeIf { snap.confidence >= 0.45 }?.let { noteLabel(it) }
            publish()
        }
    }

    internal fun handlePitch(event: PitchEvent?) {
        if (inputMode != InputMode.MIC) return
        when (event) {
            is PitchEvent.Attack -> { micHeldNote?.let { container.piano.noteOff(it) }; micHeldNote = event.midi
                container.piano.noteOn(event.midi, 0.85f); judgeIncoming(event.midi) }
            is PitchEvent.Release -> { micHeldNote?.let { container.piano.noteOff(it) }; micHeldNote = null }
            null -> Unit
        }
        publish()
    }

    /** Judges a played note against the expected notes and flashes the key. */
    private fun judgeIncoming(midi: Int) {
        // Playing during intro, listening, pause or results still sounds the key but is not
        // judged.
        if (phase != PlayUiState.Phase.Ready || listening || paused || showResults || judge.notes.isEmpty()) return
        when (judge.onNote(midi, beat)) {
            is JudgeOutcome.Hit -> feedback(correct = true, midi)
            is JudgeOutcome.Miss -> feedback(correct = false, midi)
            JudgeOutcome.Ignored -> Unit
        }
        // The judge's notes are not empty here, so finish is reached only once all expected notes
        // are resolved.
        if (judge.isDone) finish()
    }

    /** Flashes the key green or red for 280 ms; a newer flash on the same key replaces it. */
    internal fun feedback(correct: Boolean, midi: Int) {
        // The nonce lets the delayed clear remove only its own flash; a quicker second press on
        // the key keeps the newer flash.
        val nonce = ++flashSerial; flashes[midi] = Flash(correct, nonce)
        feedbackCorrect = correct
        viewModelScope.launch { delay(280); if (flashes[midi]?.nonce == nonce) { flashes.remove(midi); publish() } }
    }

    /** ── Results ─────────────────────────────────────────────────────────── */

    internal fun finish() {
        if (recorded || showResults) return
        // Freezing the elapsed seconds here stops the displayed clock and fixes the duration that
        // gets recorded.
        recorded = true; showResults = true; frozenSec = elapsed()
        val score = judge.score(); stars = score.stars; accuracy = score.accuracy
        runner?.cancel(); publish()
        /* Recorded on the app scope so the write is not tied to this ViewModel. */
        val duration = frozenSec ?: 1; val t = title; val pid = progressId
        container.appScope.launch { container.progress.record(pid, t, true, score.stars, score.accuracy, duration) }
    }

    /**
     * Whole seconds since the attempt started, for example 65 400 ms gives 65.
     */
    private fun elapsed(): Int = frozenSec ?: ((System.currentTimeMillis() - startedAt) / 1000).toInt()

    /** The clock beat in Timed and listen modes; otherwise the start of the next expected note,
     *  or of the last note once none is expected. */
    private fun visualBeat(): Double = if (mode == PlayMode.TIMED || listening) beat
        else judge.expectedIndices(0.0).firstOrNull()?.let { judge.notes[it].startBeat }
            ?: judge.notes.lastOrNull()?.startBeat ?: 0.0

    /**
     * Union of the touch, MIDI and microphone keys; the extra capacity slot is for the single
     * microphone note.
     */
    private fun pressed(): Set<Int> = HashSet<Int>(touchCounts.size + midiHeld.size + 1).apply {
        addAll(touchCounts.keys); addAll(midiHeld); micHeldNote?.let(::add)
    }

    /** Builds and emits a fresh [PlayUiState] from the current fields. */
    internal fun publish() {
        val intro = phase == PlayUiState.Phase.Intro
        val notes = if (intro) allNotes else judge.notes
        /* Timed mode asks the judge at the clock beat; the other modes at the cursor note. */
        val beatNow = visualBeat()
        val viewBeat = if (mode == PlayMode.TIMED) beat else beatNow
        // During the intro no note is marked as expected.
        val leadIndices = if (intro) emptySet() else judge.expectedIndices(viewBeat).toSet()
        val fingers = HashMap<Int, Int>()
        for (index in leadIndices) {
            // When two expected notes share a key, the finger of the first one is kept.
            notes[index].finger?.let { fingers.putIfAbsent(notes[index].midi, it) }
        }
        /* Centre the keyboard on the median pitch of the notes. */
        val focusMidi = if (notes.isEmpty()) 60 else notes.map { it.midi }.sorted()[notes.size / 2]
        // In the intro every note shows as pending, because the judge does not hold the intro's
        // full note list.
        val statuses = notes.indices.map { if (intro) NoteStatus.PENDING else judge.status(it) }
        // Before results, accuracy is the running share of correct notes, so 6 of 8 shows 0.75;
        // stars stay 0 until results.
        _state.value = PlayUiState(
            phase = phase, title = title, subtitle = subtitle, coach = coach, coachVisible = coachVisible,
            mode = mode, hand = hand, view = view, input = inputMode,
            micRms = micRms, heardNote = heardNote, bpm = bpm, visualBeat = beatNow,
            countInBeats = countIn, beatsPerMeasure = beatsPerMeasure, notes = notes,
            statuses = statuses,
            expected = leadIndices, expectedMidis = leadIndices.map { notes[it].midi }.toSet(), fingers = fingers,
            pressed = pressed(), flashes = flashes.toMap(), listening = listening,
            paused = paused, correct = judge.correctCount(), wrong = judge.wrongCount(), missed = judge.missedCount(),
            expectedCount = notes.size, showResults = showResults, stars = if (showResults) stars else 0,
            accuracy = if (showResults) accuracy else if (notes.isEmpty()) 0f else judge.correctCount().toFloat() / notes.size,
            elapsedSec = elapsed(), midiNames = midiNames, micMessage = micMessage, error = error,
            nextTitle = nextTitle, nextRoute = nextRoute, introSteps = introSteps,
            focusMidi = focusMidi, scrollKey = "$progressId:$hand", feedbackTick = flashSerial,
            feedbackCorrect = feedbackCorrect,
        )
    }

    override fun onCleared() {
        /* Leaving mid-run still records the attempt as unfinished, on the app scope. */
        runner?.cancel(); container.midi.stop(); container.mic.stop(); container.piano.stopAll()
        // Only a ready attempt with nothing recorded yet is saved, as not completed, with 0 stars
        // and the running accuracy.
        if (!recorded && phase == PlayUiState.Phase.Ready) {
            recorded = true; val duration = elapsed(); val score = judge.score()
            val t = title; val pid = progressId
            container.appScope.launch { container.progress.record(pid, t, false, 0, score.accuracy, duration) }
        }
        super.onCleared()
    }

    /** Modulo that stays non-negative for negative values; 0 when [mod] isn't positive. */
    internal fun floorMod(value: Int, mod: Int): Int = if (mod <= 0) 0 else ((value % mod) + mod) % mod

    /**
     * The factory ignores modelClass and always builds a PlayViewModel with the route arguments it
     * captured.
     */
    companion object {
        /** Factory that creates the ViewModel with its route arguments. */
        fun factory(container: AppContainer, kind: String, id: String, variant: String, replayIntro: Boolean): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PlayViewModel(container, kind, id, variant, replayIntro) as T
            }
    }
}
