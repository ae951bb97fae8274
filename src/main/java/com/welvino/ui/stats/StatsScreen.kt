/*
 * Builds and draws the progress page. StatsScreen gets a StatsViewModel from the application's
 * container and collects its StatsUi state. It shows a loading pane, an error pane, or a scrolling
 * column: a streak line, a seven-dot week strip, four StatCard tiles, and a list of recent
 * sessions. mapStats builds the Ready state from the catalog, the lesson progress rows, the
 * optional user stats and a PracticeBundle. formatWhen turns each session's end time into a label
 * relative to when mapping ran.
 */
package com.welvino.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welvino.WelviNoApp
import com.welvino.data.db.LessonProgressEntity
import com.welvino.data.db.UserStatsEntity
import com.welvino.domain.Catalog
import com.welvino.domain.allLessons
import com.welvino.ui.components.ErrorPane
import com.welvino.ui.components.LoadingPane
import com.welvino.ui.components.StarRow
import com.welvino.ui.theme.LocalPianoColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Progress screen: streak and this-week strip, minutes today vs goal and
 * in total, lessons played of total and three-star count, and a list of
 * recent sessions, finished or not.
 */
@Composable
fun StatsScreen() {
    val context = LocalContext.current
    // The cast requires the application class to be WelviNoApp; any other Application subclass
    // throws ClassCastException here.
    val container = (context.applicationContext as WelviNoApp).container
    // viewModel keeps one instance per owner, so recomposition reuses it and the factory is only
    // consulted on first creation.
    val vm: StatsViewModel = viewModel(factory = StatsViewModel.factory(container))
    // collectAsStateWithLifecycle by default collects only while the lifecycle is at least
    // STARTED, so updates pause when the screen is in the background.
    val state by vm.ui.collectAsStateWithLifecycle()
    // Binding to s gives a stable local, which lets the is-checks smart-cast the delegated state.
    when (val s = state) {
        StatsUi.Loading -> LoadingPane()
        is StatsUi.Failed -> ErrorPane(s.message)
        is StatsUi.Ready -> Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .widthIn(max = 760.dp),
        ) {
            Text("Your progress", style = MaterialTheme.typography.headlineMedium)
            Text(
                if (s.streak == 0) "Play today to start a streak."
                else "${s.streak}-day streak · best ${s.bestStreak}",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // This week — one dot per day
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // mapStats always supplies seven days, oldest first, so the rightmost dot is
                // today.
                s.week.forEach { day ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        // practiced is tested before today, so today's dot
                                        // switches to the secondary colour once any seconds are
                                        // logged; primaryContainer marks only an unpracticed
                                        // today.
                                        day.practiced -> MaterialTheme.colorScheme.secondary
                                        day.today -> MaterialTheme.colorScheme.primaryContainer
                                        else -> MaterialTheme.colorScheme.surfaceVariant
                                    },
                                ),
                        )
                        Text(
                            day.label,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both tiles take weight 1f, so each row splits its width equally; todayMinutes
                // can exceed goalMinutes, and the text shows it as is.
                StatCard("Today", "${s.todayMinutes} / ${s.goalMinutes} min", Modifier.weight(1f))
                StatCard("Total", "${s.totalMinutes} min", Modifier.weight(1f))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatCard("Played", "${s.lessonsPlayed} / ${s.lessonCount}", Modifier.weight(1f))
                StatCard("Three stars", "${s.threeStars}", Modifier.weight(1f))
            }

            Text(
                "Recent",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
            )
            // When recent is empty the hint shows and the forEach below draws nothing.
            if (s.recent.isEmpty()) {
                Text(
                    "Finish a lesson or play for a minute and it will show up here.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            s.recent.forEach { item ->
                Card(modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)) {
                    Row(
                        Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.title, style = MaterialTheme.typography.titleMedium)
                            // Unfinished sessions keep their time label with a suffix, so they are
                            // still dated.
                            Text(
                                if (item.completed) item.whenLabel else "${item.whenLabel} · unfinished",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Only completed sessions show stars; unfinished ones show a gold dash in
                        // that slot.
                        if (item.completed) {
                            StarRow(stars = item.stars)
                        } else {
                            Text("—", color = LocalPianoColors.current.gold)
                        }
                    }
                }
            }
            // Bottom spacer so the last card does not sit against the scroll edge.
            Box(Modifier.height(12.dp))
        }
    }
}

/**
 * Small tile with a muted label above a large value; the caller's modifier goes on the Card, which
 * is how the rows give each tile its weight.
 */
@Composable
private fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier = modifier) {
        Column(Modifier.padding(14.dp)) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(value, style = MaterialTheme.typography.titleLarge)
        }
    }
}

// ─── Mapping ──────────────────────────────────────────────────────────

private fun formatWhen(epochMs: Long): String {
    // Integer division truncates to whole minutes: 150 000 ms ago gives m = 2. A timestamp in the
    // future makes m negative, which falls into "Just now".
    val m = ((System.currentTimeMillis() - epochMs) / 60_000).toInt()
    return when {
        m < 1 -> "Just now"
        m < 60 -> "$m min ago"
        // Hours also truncate: m = 150 gives "2 h ago". From 1440 minutes on, the label is the
        // local date in the device zone, in LocalDate's ISO yyyy-MM-dd form.
        m < 60 * 24 -> "${m / 60} h ago"
        else -> Instant.ofEpochMilli(epochMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .toString()
    }
}

/** Builds the screen state from the catalog, lesson progress, user stats and practice history. */
internal fun mapStats(
    catalog: Catalog,
    progress: List<LessonProgressEntity>,
    stats: UserStatsEntity?,
    practice: PracticeBundle,
): StatsUi {
    // A failed catalog replaces the whole screen with an error, even when progress and practice
    // data exist.
    if (catalog is Catalog.Failed) return StatsUi.Failed(catalog.message)
    // Any catalog that is not Ready yields a lesson count of 0, so "Played" reads "n / 0".
    val lessonCount = (catalog as? Catalog.Ready)?.let { it.allLessons().size } ?: 0
    // associate keeps the last entry for a repeated epochDay, so duplicate day rows do not add up.
    val byDay = practice.week.associate { it.epochDay to it.seconds }
    // i = 0 is six days before practice.day and i = 6 is practice.day itself. If practice.day is
    // a Wednesday, the strip runs Thursday to Wednesday. Narrow names can repeat letters, such as
    // "T" for both Tuesday and Thursday in English.
    val week = (0..6).map { i ->
        val d = practice.day.minusDays((6 - i).toLong())
        WeekDay(
            label = d.dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
            practiced = (byDay[d.toEpochDay()] ?: 0) > 0,
            today = d == practice.day,
        )
    }
    // Null stats fall back to a streak and best streak of 0 and a goal of 10 minutes. Minute
    // totals truncate: 119 seconds today shows as 1. threeStars counts rows with bestStars of at
    // least 3, and lessonsPlayed counts lesson rows marked completed (song rows share the table).
    return StatsUi.Ready(
        streak = stats?.streak ?: 0,
        bestStreak = stats?.bestStreak ?: 0,
        goalMinutes = stats?.dailyGoalMinutes ?: 10,
        todayMinutes = practice.today.sumOf { it.durationSec } / 60,
        totalMinutes = (practice.totalSeconds / 60).toInt(),
        lessonsPlayed = progress.count { it.completed && !it.lessonId.startsWith("song:") },
        lessonCount = lessonCount,
        threeStars = progress.count { it.bestStars >= 3 },
        week = week,
        recent = practice.recent.map {
            // formatWhen runs at mapping time, so a label like "5 min ago" stays fixed until
            // mapStats runs again.
            RecentPractice(it.title, it.stars, formatWhen(it.endedAtMs), it.completed)
        },
    )
}
