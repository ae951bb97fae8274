/*
 * Holds everything the play screen renders as one immutable snapshot, whose defaults describe a
 * screen that is still loading with no notes, scores or errors. Besides the stored values, it
 * derives one display value: the count-in number, computed from the mode, the pause, listening and
 * results flags, and the visual beat.
 */
package com.welvino.ui.play

import com.welvino.domain.HandFilter
import com.welvino.domain.InputMode
import com.welvino.domain.IntroStep
import com.welvino.domain.NoteStatus
import com.welvino.domain.PlayMode
import com.welvino.domain.PlayNote
import com.welvino.domain.ScoreView
import kotlin.math.ceil

/** Complete display state for the play screen. */
data class PlayUiState(
    val phase: Phase = Phase.Loading,
    val title: String = "",
    val subtitle: String = "",
    val coach: String = "",
    val coachVisible: Boolean = false,
    val mode: PlayMode = PlayMode.WAIT,
    val hand: HandFilter = HandFilter.BOTH,
    val view: ScoreView = ScoreView.FALLING,
    val input: InputMode = InputMode.MIC,
    val micRms: Float = 0f,
    val heardNote: String? = null,
    val bpm: Int = 80,
    val visualBeat: Double = 0.0,
    val countInBeats: Int = 0,
    val beatsPerMeasure: Int = 4,
    val notes: List<PlayNote> = emptyList(),
    val statuses: List<NoteStatus> = emptyList(),
    val expected: Set<Int> = emptySet(),
    val expectedMidis: Set<Int> = emptySet(),
    val fingers: Map<Int, Int> = emptyMap(),
    val pressed: Set<Int> = emptySet(),
    val flashes: Map<Int, Flash> = emptyMap(),
    val listening: Boolean = false,
    val paused: Boolean = false,
    val correct: Int = 0,
    val wrong: Int = 0,
    val missed: Int = 0,
    val expectedCount: Int = 0,
    val showResults: Boolean = false,
    val stars: Int = 0,
    val accuracy: Float = 0f,
    val elapsedSec: Int = 0,
    val midiNames: List<String> = emptyList(),
    val micMessage: String? = null,
    val error: String? = null,
    val nextTitle: String? = null,       // null = 没有下一课
    val nextRoute: String? = null,
    val introSteps: List<IntroStep> = emptyList(),
    val focusMidi: Int = 60,
    val scrollKey: String = "",
    val feedbackTick: Int = 0,
    val feedbackCorrect: Boolean = true,
) {
    /** 计时模式预备拍期间显示的倒数拍数（至少为 1），否则为 null */
    val countInNumber: Int?
        get() = if (mode == PlayMode.TIMED && !paused && !listening && !showResults && visualBeat < 0)
            // Rounding the negative beat up in magnitude counts down whole beats: a visualBeat of
            // -2.3 shows 3, and -0.4 shows 1. Once the beat reaches 0, the getter returns null.
            ceil(-visualBeat).toInt().coerceAtLeast(1) else null

    // Loading is the phase of a freshly built state; Error, Intro and Ready are the other stages
    // the screen can show.
    enum class Phase { Loading, Error, Intro, Ready }
}
