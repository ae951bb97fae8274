/*
 * Resolves a lesson or song from a ready catalog into one Playable and builds the route and
 * progress-id strings it uses. Lessons are looked up in flattened chapter order, which also picks
 * the next lesson.
 */
package com.welvino.domain

/**
 * BOTH accepts either hand; RIGHT and LEFT accept only the matching hand.
 */
fun Hand.matches(filter: HandFilter): Boolean = when (filter) {
    HandFilter.BOTH -> true
    HandFilter.RIGHT -> this == Hand.RIGHT
    HandFilter.LEFT -> this == Hand.LEFT
}

/**
 * Example: songProgressId("a", "b") gives "song:a:b", which becomes the song Playable's id.
 */
fun songProgressId(songId: String, arrangementId: String) = "song:$songId:$arrangementId"

fun lessonRoute(id: String) = "play/lesson/$id/default"

fun songRoute(id: String, arrangementId: String) = "play/song/$id/$arrangementId"

fun replayRoute(route: String) = "$route?replay=true"

fun Catalog.Ready.allLessons(): List<Lesson> = chapters.flatMap { it.lessons }

/**
 * Returns null for an unknown kind, a missing id, or a song with no arrangements.
 */
fun Catalog.Ready.playable(kind: String, id: String, variant: String): Playable? {
    when (kind) {
        "lesson" -> {
            val lesson = allLessons().firstOrNull { it.id == id } ?: return null
            val chapter = chapters.first { c -> c.lessons.any { it.id == id } }
            val lessons = allLessons()
            val index = lessons.indexOfFirst { it.id == id }
            // The next lesson follows in flattened order, crossing chapter ends; the last lesson
            // has none, so its next title and route stay null.
            val next = lessons.getOrNull(index + 1)
            return Playable(
                lesson.id,
                "lesson",
                lesson.title,
                chapter.title,
                lesson.coach,
                lesson.bpm,
                lesson.beatsPerMeasure,
                lesson.mode,
                lesson.hand,
                lesson.view,
                lesson.notes,
                resolveIntro(lesson.intro, lesson.hand, lesson.notes),
                next?.title,
                next?.let { lessonRoute(it.id) }
            )
        }
        "song" -> {
            val song = songs.firstOrNull { it.id == id } ?: return null
            // An unknown variant falls back to the first arrangement.
            val arr = song.arrangements.firstOrNull { it.id == variant }
                ?: song.arrangements.firstOrNull() ?: return null
            return Playable(
                songProgressId(song.id, arr.id),
                "song",
                song.title,
                "${song.composer} · ${arr.label}",
                song.credit,
                arr.bpm,
                arr.beatsPerMeasure,
                arr.mode,
                arr.hand,
                ScoreView.FALLING,
                arr.notes,
                resolveIntro(arr.intro, arr.hand, arr.notes),
                null,
                null
            )
        }
    }
    return null
}
