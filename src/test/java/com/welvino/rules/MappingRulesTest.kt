/*
 * Checks the pure mappers that turn the catalog, lesson progress rows, user stats and practice
 * sessions into screen states for home, course, songs and stats. A shared catalog of two chapters
 * (three lessons) and one song is combined with progress rows built by pr, whose done flag follows
 * stars > 0 unless it is given. Song progress lives in rows with the id "song:<song id>:<level>".
 * Routes take the forms "play/lesson/<id>/default" and "play/song/<id>/<level>". sess stamps its
 * end time against the current clock, so the relative labels in stats are measured from now.
 */
package com.welvino.rules

import com.welvino.data.db.DayTotal
import com.welvino.data.db.LessonProgressEntity
import com.welvino.data.db.PracticeSessionEntity
import com.welvino.data.db.UserStatsEntity
import com.welvino.domain.Catalog
import com.welvino.domain.Chapter
import com.welvino.domain.Hand
import com.welvino.domain.HandFilter
import com.welvino.domain.Lesson
import com.welvino.domain.PlayMode
import com.welvino.domain.PlayNote
import com.welvino.domain.ScoreView
import com.welvino.domain.Song
import com.welvino.ui.course.CourseRow.Header
import com.welvino.ui.course.CourseRow.Node
import com.welvino.ui.course.CourseUi
import com.welvino.ui.course.mapCourse
import com.welvino.ui.home.HomeChapter
import com.welvino.ui.home.HomeSong
import com.welvino.ui.home.HomeUi
import com.welvino.ui.home.mapHome
import com.welvino.ui.songs.SongCard
import com.welvino.ui.songs.SongsUi
import com.welvino.ui.songs.mapSongs
import com.welvino.ui.stats.PracticeBundle
import com.welvino.ui.stats.StatsUi
import com.welvino.ui.stats.mapStats
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MappingRulesTest {
    /**
     * Each lesson gets one right-hand note at MIDI 60; only the id, title and hand vary between
     * lessons.
     */
    private fun les(id: String, hand: HandFilter = HandFilter.BOTH) = Lesson(
        id, "T$id", "", 80, 4, PlayMode.WAIT, hand, ScoreView.FALLING, listOf(PlayNote(60, 0.0, 1.0, Hand.RIGHT)))
    private fun pr(id: String, stars: Int, done: Boolean = stars > 0) = LessonProgressEntity(id, stars, 0f, 1, 0L, done)
    private val cat = Catalog.Ready(
        listOf(
            Chapter("a", "Ca", "Sa", listOf(les("l1"), les("l2", HandFilter.RIGHT))),
            Chapter("b", "Cb", "Sb", listOf(les("l3", HandFilter.LEFT))),
        ),
        listOf(Song("s", "Ts", "Bach", "cr", emptyList())),
    )
    private val fail = Catalog.Failed("boom")
    private fun home(vararg p: LessonProgressEntity, stats: UserStatsEntity? = null) =
        mapHome(cat, p.toList(), stats, emptyList()) as HomeUi.Ready
    private fun sess(sec: Int, agoMs: Long = 0, title: String = "x") =
        PracticeSessionEntity(0, "l1", title, 0, sec, 1f, 2, true, System.currentTimeMillis() - agoMs)

    @Test fun notReadyCatalogsPassThrough() {
        assertEquals(HomeUi.Loading, mapHome(Catalog.Loading, emptyList(), null, emptyList()))
        assertEquals(HomeUi.Failed("boom"), mapHome(fail, emptyList(), null, emptyList()))
        assertEquals(CourseUi.Loading, mapCourse(Catalog.Loading, emptyList()))
        assertEquals(CourseUi.Failed("boom"), mapCourse(fail, emptyList()))
        assertEquals(SongsUi.Loading, mapSongs(Catalog.Loading, emptyList()))
        assertEquals(SongsUi.Failed("boom"), mapSongs(fail, emptyList()))
        val bundle = PracticeBundle(emptyList(), emptyList(), 0, emptyList(), LocalDate.of(2024, 5, 15))
        assertEquals(StatsUi.Failed("boom"), mapStats(fail, emptyList(), null, bundle))
        // Stats do not wait for the catalog: Loading still maps to Ready, only with a lesson count
        // of 0.
        assertEquals(0, (mapStats(Catalog.Loading, emptyList(), null, bundle) as StatsUi.Ready).lessonCount)
    }

    @Test fun homeContinuesAtFirstLessonUnderThreeStars() {
        val h = home(pr("l1", 3), pr("l2", 2))
        // Continue picks the first lesson in catalog order with fewer than three stars, here l2,
        // and uses its chapter title as the subtitle.
        assertEquals(listOf("Tl2", "Ca", "play/lesson/l2/default"), listOf(h.continueTitle, h.continueSubtitle, h.continueRoute))
        assertEquals(2, h.continueStars)
        assertEquals("Tl3" to "Cb", home(pr("l1", 3), pr("l2", 3)).let { it.continueTitle to it.continueSubtitle })
        // With every lesson at three stars, continue falls back to the first lesson.
        assertEquals("Tl1", home(pr("l1", 3), pr("l2", 3), pr("l3", 3)).continueTitle)
    }

    @Test fun homeCountsAndSongs() {
        val h = mapHome(cat, listOf(pr("l1", 1), pr("l2", 0), pr("song:s:easy", 2)), null, listOf(sess(30), sess(45)))
            as HomeUi.Ready
        // l2 has 0 stars, so pr marks it not done and chapter a shows 1 of 2. The song row is
        // counted in no chapter.
        assertEquals(listOf(HomeChapter("Ca", "Sa", 1, 2), HomeChapter("Cb", "Sb", 0, 1)), h.chapters)
        assertEquals(listOf(HomeSong("Ts", "Bach", "play/song/s/easy", 2)), h.songs)
        // Without stats the streak is 0 and the goal is 10 minutes. Today's seconds are the
        // session total, 30 + 45 = 75.
        assertEquals(Triple(0, 10, 75), Triple(h.streak, h.goalMinutes, h.todaySeconds))
        val s = home(stats = UserStatsEntity(1, 4, 9, 0L, 20))
        assertEquals(4 to 20, s.streak to s.goalMinutes)
    }

    @Test fun courseRows() {
        val c = mapCourse(cat, listOf(pr("l2", 3))) as CourseUi.Ready
        // Headers get the id "h-" plus the chapter id, and node numbers run on across chapters (l3
        // is 3). A lesson with no progress row shows 0 stars and not done.
        assertEquals(
            listOf(
                Header("h-a", "Ca", "Sa"),
                Node("l1", "l1", "Tl1", 1, 0, "Both hands", false, "play/lesson/l1/default"),
                Node("l2", "l2", "Tl2", 2, 3, "Right hand", true, "play/lesson/l2/default"),
                Header("h-b", "Cb", "Sb"),
                Node("l3", "l3", "Tl3", 3, 0, "Left hand", false, "play/lesson/l3/default"),
            ),
            c.rows,
        )
        assertEquals("l1", c.upNextId)
        assertEquals("l3", (mapCourse(cat, listOf(pr("l1", 3), pr("l2", 3))) as CourseUi.Ready).upNextId)
        // Unlike home, the course has no fallback: with all three lessons at three stars, nothing
        // is up next.
        assertNull((mapCourse(cat, listOf(pr("l1", 3), pr("l2", 3), pr("l3", 3))) as CourseUi.Ready).upNextId)
    }

    @Test fun songCards() {
        val s = mapSongs(cat, listOf(pr("song:s:medium", 1), pr("s", 3))) as SongsUi.Ready
        // Song stars come only from "song:s:<level>" rows, so the bare "s" row is ignored: easy
        // gets 0 and medium gets 1.
        assertEquals(listOf(SongCard("Ts", "Bach", "cr", 0, 1, "play/song/s/easy", "play/song/s/medium")), s.songs)
    }

    @Test fun stats() {
        val day = LocalDate.of(2024, 5, 15)
        val d = day.toEpochDay()
        val old = System.currentTimeMillis() - 3 * 86_400_000L
        val p = PracticeBundle(
            today = listOf(sess(60), sess(59)),
            week = listOf(DayTotal(d - 7, 99), DayTotal(d - 6, 60), DayTotal(d - 2, 10), DayTotal(d - 2, 0), DayTotal(d, 5)),
            totalSeconds = 7319,
            recent = listOf(sess(1), sess(1, 150_000), sess(1, 150 * 60_000L), sess(1, 0).copy(endedAtMs = old)),
            day = day,
        )
        val progress = listOf(pr("l1", 3), pr("l2", 1), pr("l3", 0, false), pr("song:s:easy", 3))
        val s = mapStats(cat, progress, UserStatsEntity(1, 2, 7, d, 15), p) as StatsUi.Ready
        assertEquals(listOf(true, false, false, false, false, false, true), s.week.map { it.practiced })
        assertEquals(listOf(false, false, false, false, false, false, true), s.week.map { it.today })
        // Minutes round down: today's 60 + 59 = 119 s gives 1, and 7319 s gives 121.
        assertEquals(listOf(2, 7, 15, 1, 121), listOf(s.streak, s.bestStreak, s.goalMinutes, s.todayMinutes, s.totalMinutes))
        // Lessons played counts l1 and l2, since l3 is not done and the song row is no lesson.
        // Three stars counts l1 and the song row.
        assertEquals(listOf(2, 3, 2), listOf(s.lessonsPlayed, s.lessonCount, s.threeStars))
        val date = Instant.ofEpochMilli(old).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        // 150 s rounds down to 2 min and 150 min to 2 h. Three days back, the label is the local
        // date in ISO form.
        assertEquals(listOf("Just now", "2 min ago", "2 h ago", date), s.recent.map { it.whenLabel })
        val none = mapStats(cat, emptyList(), null, p) as StatsUi.Ready
        // With no stats, both streaks are 0 and the goal falls back to 10 minutes.
        assertEquals(listOf(0, 0, 10), listOf(none.streak, none.bestStreak, none.goalMinutes))
    }
}
