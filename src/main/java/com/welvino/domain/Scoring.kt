package com.welvino.domain

/**
 * Grades correct/wrong attempts against the piece size. Three stars at or above
 * 90% accuracy, two at 75%, one at 50%. A run with more than 15% wrong attempts
 * cannot earn three. An empty piece always scores three stars.
 */
fun scoreAttempt(expected: Int, correct: Int, wrong: Int): ScoreResult {
    // Avoids dividing by zero; an empty piece gets full marks.
    if (expected <= 0) return ScoreResult(1f, 3, 0, 0, 0)
    val safeCorrect = correct.coerceIn(0, expected)
    val safeWrong = wrong.coerceAtLeast(0)
    val accuracy = safeCorrect.toFloat() / expected
    val stars = when {
        // Integer percentages avoid float rounding: 9 of 10 is 900 >= 900, three stars.
        safeCorrect * 100 >= expected * 90 -> 3
        safeCorrect * 100 >= expected * 75 -> 2
        safeCorrect * 100 >= expected * 50 -> 1
        else -> 0
    }
    // With 20 expected, 4 wrong gives 400 > 300, dropping three stars to two.
    val cappedStars = if (stars == 3 && safeWrong * 100 > expected * 15) 2 else stars
    return ScoreResult(accuracy, cappedStars, safeCorrect, safeWrong, expected)
}

/**
 * Day-based consecutive streak. Same day keeps it; the very next day extends it;
 * any gap resets it to one. Missing progress starts at one.
 */
fun updatedStreak(previous: Int, lastPracticeEpochDay: Long, today: Long): Int = when {
    lastPracticeEpochDay < 0L -> 1
    today <= lastPracticeEpochDay -> previous.coerceAtLeast(1)
    today == lastPracticeEpochDay + 1L && previous > 0 -> previous + 1
    else -> 1
}
