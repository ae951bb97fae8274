/*
 * Turns course and song JSON text into validated domain objects, failing fast with
 * IllegalArgumentException messages that name the offending item. Both public entry points decode
 * with the shared lenient Json instance, then walk chapters and lessons or songs and arrangements,
 * checking ids against one pattern and rejecting repeated lesson or song ids through a local
 * HashSet. Tempo and meter values are clamped rather than rejected, while notes, intro scripts and
 * the hand, mode and view strings go through private helpers that throw on bad values. Each helper
 * receives a "where" label so its error message locates the item.
 */
package com.welvino.data

import com.welvino.domain.Arrangement
import com.welvino.domain.Chapter
import com.welvino.domain.Hand
import com.welvino.domain.HandFilter
import com.welvino.domain.IntroColor
import com.welvino.domain.IntroKeyCue
import com.welvino.domain.IntroStep
import com.welvino.domain.KeyboardLayout
import com.welvino.domain.Lesson
import com.welvino.domain.PlayMode
import com.welvino.domain.PlayNote
import com.welvino.domain.ScoreView
import com.welvino.domain.Song

import java.util.HashSet

import kotlinx.serialization.json.Json

object ContentParser {

    /**
     * Unknown keys are ignored so extra fields in content files do not break decoding; lenient
     * mode also accepts relaxed JSON syntax such as unquoted strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Accepts one or more lowercase alphanumeric runs joined by single hyphens, so "left-hand-2"
     * passes while "Left_hand", "a--b" or a trailing hyphen fail.
     */
    private val idPattern = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")

    /** Parse + validate a course JSON file into chapters. Throws IllegalArgumentException on bad input. */
    fun parseCourse(text: String): List<Chapter> {
        val file = json.decodeFromString(CourseFile.serializer(), text)
        // The set spans every chapter, so lesson ids must be unique across the whole course, not
        // just within one chapter; chapter ids themselves are not checked for repeats.
        val seen = HashSet<String>()
        return file.chapters.map { ch ->
            require(ch.id.matches(idPattern)) { "chapter id '${ch.id}' should be lowercase words separated by hyphens" }
            Chapter(
                id = ch.id,
                title = ch.title.ifBlank { ch.id },
                subtitle = ch.subtitle,
                lessons = ch.lessons.map { lesson ->
                    require(lesson.id.matches(idPattern)) { "lesson id '${lesson.id}' should be lowercase words separated by hyphens" }
                    // HashSet.add returns false for an id already present, so the second lesson
                    // using it throws.
                    require(seen.add(lesson.id)) { "Duplicate lesson id '${lesson.id}'" }
                    // Tempo and meter are clamped instead of rejected: bpm 20 becomes 36 and 300
                    // becomes 200, beatsPerMeasure 1 becomes 2; a blank title falls back to the
                    // id.
                    Lesson(
                        id = lesson.id,
                        title = lesson.title.ifBlank { lesson.id },
                        coach = lesson.coach,
                        bpm = lesson.bpm.coerceIn(36, 200),
                        beatsPerMeasure = lesson.beatsPerMeasure.coerceIn(2, 12),
                        mode = parseMode(lesson.mode, lesson.id),
                        hand = parseFilter(lesson.hand, lesson.id),
                        view = parseView(lesson.view, lesson.id),
                        notes = parseNotes(lesson.notes, lesson.id),
                        intro = parseIntro(lesson.intro, lesson.id),
                    )
                },
            )
        }
    }

    /** Parse + validate a songs JSON file into songs. Throws IllegalArgumentException on bad input. */
    fun parseSongs(text: String): List<Song> {
        val file = json.decodeFromString(SongFile.serializer(), text)
        // Song ids must be unique within the file, but arrangement ids are only pattern-checked,
        // so two arrangements of one song may share an id.
        val seen = HashSet<String>()
        return file.songs.map { song ->
            require(song.id.matches(idPattern)) { "song id '${song.id}' should be lowercase words separated by hyphens" }
            require(seen.add(song.id)) { "Duplicate song id '${song.id}'" }
            Song(
                id = song.id,
                title = song.title.ifBlank { song.id },
                composer = song.composer,
                credit = song.credit,
                arrangements = song.arrangements.map { arr ->
                    require(arr.id.matches(idPattern)) { "${song.id} id '${arr.id}' should be lowercase words separated by hyphens" }
                    // The "song:arrangement" label passed to the helpers makes their errors name
                    // both ids.
                    Arrangement(
                        id = arr.id,
                        label = arr.label.ifBlank { arr.id },
                        bpm = arr.bpm.coerceIn(36, 200),
                        beatsPerMeasure = arr.beatsPerMeasure.coerceIn(2, 12),
                        mode = parseMode(arr.mode, "${song.id}:${arr.id}"),
                        hand = parseFilter(arr.hand, "${song.id}:${arr.id}"),
                        notes = parseNotes(arr.notes, "${song.id}:${arr.id}"),
                        intro = parseIntro(arr.intro, "${song.id}:${arr.id}"),
                    )
                },
            )
        }
    }

    /**
     * Every note is checked before it is built, and the result is sorted by start beat, then
     * pitch, so callers get chronological order whatever the file order; the index in messages is
     * the position in the file, not the sorted one.
     */
    private fun parseNotes(notes: List<NoteDto>, where: String): List<PlayNote> {
        require(notes.isNotEmpty()) { "$where has no notes" }
        return notes.mapIndexedNotNull { i, n ->
            require(n.midi in KeyboardLayout.LOW..KeyboardLayout.HIGH) { "$where note $i midi ${n.midi} is outside C2–C6 (36–84)" }
            // Length must lie in (0, 16] beats, so 0 or 16.5 fail while 16.0 passes.
            require(n.length > 0.0 && n.length <= 16.0) { "$where note $i has a bad length" }
            require(n.beat >= 0.0) { "$where note $i has a negative beat" }
            if (n.finger != null) require(n.finger in 1..5) { "$where note $i finger must be 1–5" }
            PlayNote(n.midi, n.beat, n.length, parseHand(n.hand, "$where note $i"), n.finger)
        }.sortedWith(compareBy({ it.startBeat }, { it.midi }))
    }

    /** Parses an optional per-lesson/arrangement intro script. Null/empty → no intro. */
    private fun parseIntro(steps: List<IntroStepDto>?, where: String): List<IntroStep>? {
        // A missing list and an empty list both yield null, so callers see one "no intro" value.
        if (steps.isNullOrEmpty()) return null
        return steps.mapIndexed { i, s ->
            require(s.text.trim().isNotEmpty()) { "$where intro step $i needs text" }
            if (s.finger != null) require(s.finger in 1..5) { "$where intro step $i finger must be 1–5" }
            IntroStep(
                text = s.text.trim(),
                hand = s.hand?.let { parseHand(it, "$where intro step $i") },
                keys = s.keys.map { k ->
                    require(k.midi in KeyboardLayout.LOW..KeyboardLayout.HIGH) { "$where intro step $i midi ${k.midi} is outside C2–C6" }
                    // Colors are trimmed and lowercased; blank defaults to yellow, and "gold" and
                    // "blue" are accepted aliases.
                    val color = when (k.color.trim().lowercase()) {
                        "yellow", "gold", "" -> IntroColor.YELLOW
                        "blue", "cyan" -> IntroColor.CYAN
                        else -> throw IllegalArgumentException("$where intro step $i color must be yellow or cyan")
                    }
                    // A negative start offset is raised to 0 instead of failing.
                    IntroKeyCue(k.midi, color, k.at.coerceAtLeast(0), k.name)
                },
                finger = s.finger,
                anchor = s.anchor,
                label = s.label?.trim()?.takeIf { it.isNotEmpty() },
                arrowMidi = s.arrow,
                demo = s.demo,
            )
        }
    }

    /**
     * Unlike parseFilter, a blank value is rejected here, since a note or a hand-tagged step must
     * name one hand.
     */
    private fun parseHand(raw: String, where: String): Hand = when (raw.trim().lowercase()) {
        "r", "rh", "right" -> Hand.RIGHT
        "l", "lh", "left" -> Hand.LEFT
        else -> throw IllegalArgumentException("$where hand must be R or L")
    }

    /**
     * A blank value maps to BOTH.
     */
    private fun parseFilter(raw: String, where: String): HandFilter = when (raw.trim().lowercase()) {
        "", "both", "b" -> HandFilter.BOTH
        "right", "rh", "r" -> HandFilter.RIGHT
        "left", "lh", "l" -> HandFilter.LEFT
        else -> throw IllegalArgumentException("$where hand must be right, left, or both")
    }

    /**
     * Blank defaults to WAIT, and "beat" is an alias for TIMED.
     */
    private fun parseMode(raw: String, where: String): PlayMode = when (raw.trim().lowercase()) {
        "", "wait" -> PlayMode.WAIT
        "timed", "beat" -> PlayMode.TIMED
        else -> throw IllegalArgumentException("$where mode must be wait or timed")
    }

    /**
     * Blank defaults to FALLING, and "sheet" is an alias for STAFF.
     */
    private fun parseView(raw: String, where: String): ScoreView = when (raw.trim().lowercase()) {
        "", "falling", "notes" -> ScoreView.FALLING
        "sheet", "staff" -> ScoreView.STAFF
        else -> throw IllegalArgumentException("$where view must be falling or staff")
    }
}
