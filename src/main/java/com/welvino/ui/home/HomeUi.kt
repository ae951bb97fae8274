/*
 * Models home screen state as one of three cases: loading, failed with a message, or ready.
 */
package com.welvino.ui.home

sealed interface HomeUi {
    data object Loading : HomeUi

    data class Failed(val message: String) : HomeUi

    /**
     * Carries everything the ready screen shows, including the continue item and the chapter and
     * song lists.
     */
    data class Ready(
        val greeting: String,
        val streak: Int,
        val goalMinutes: Int,
        val todaySeconds: Int,
        val continueTitle: String,
        val continueSubtitle: String,
        val continueStars: Int,
        val continueRoute: String,
        val chapters: List<HomeChapter>,
        val songs: List<HomeSong>,
    ) : HomeUi
}
