package com.welvino.ui.stats

/** What the stats screen renders: loading, the loaded figures, or failure. */
internal sealed interface StatsUi {
    /** The figures are being read. */
    data object Loading : StatsUi

    /** The figures as read when this state was produced. */
    data class Ready(
        val streak: Int,
        val bestStreak: Int,
        val goalMinutes: Int,
        val todayMinutes: Int,
        val totalMinutes: Int,
        val lessonsPlayed: Int,
        val lessonCount: Int,
        val threeStars: Int,
        val week: List<WeekDay>,
        val recent: List<RecentPractice>,
    ) : StatsUi

    /** Reading the figures failed; [message] says why. */
    data class Failed(val message: String) : StatsUi
}
