/*
 * Each frame turns elapsed wall time into beats, clicks on new beats and reports returned notes as
 * wrong, until a stop flag is set or judging ends.
 */
package com.welvino.ui.play

import com.welvino.domain.PlayNote

import kotlin.math.floor

import kotlinx.coroutines.delay

/** The frame-ticked playback loop for timed songs: advances the clock and judges notes. */
internal class TimedLoop(private val begin: Double, private val model: PlayViewModel) {
    suspend fun run() {
        var cursor = begin
        var last = System.nanoTime()
        var lastClick = Int.MIN_VALUE
        while (!model.paused && !model.listening && !model.showResults) {
            val now = System.nanoTime()
            // The 0.1 s cap stops a stalled frame jumping the clock: a 0.5 s gap at 120 bpm adds
            // 0.2 beats.
            val dt = ((now - last) / 1e9).coerceIn(0.0, 0.1)
            last = now
            cursor += dt * model.bpm / 60.0
            model.beat = cursor
            val click = floor(cursor).toInt()
            // Clicks once per integer beat, starting at beat -countIn.
            if (click != lastClick && click >= -model.countIn) {
                lastClick = click
                // The true argument marks the first beat of each measure.
                model.container.piano.playClick(model.floorMod(click, model.beatsPerMeasure) == 0)
            }
            // Each index returned by advance is reported as wrong feedback.
            for (i in model.judge.advance(cursor)) model.feedback(false, model.judge.notes[i].midi)
            if (model.judge.isDone) {
                model.finish()
                break
            }
            model.publish()
            // Waits about 16 ms per frame.
            delay(16)
        }
    }
}
