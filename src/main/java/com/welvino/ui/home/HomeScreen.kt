/*
 * Builds the home screen from the lesson catalog, saved lesson progress, user stats and today's
 * practice sessions. `mapHome` folds those inputs into a `HomeUi` state; it reads the clock for
 * the greeting. `HomeScreen` gets a `HomeViewModel` built from the app container, collects its
 * `ui` state, asks it to refresh day-dependent data on every resume, and picks a loading, error or
 * ready pane. `HomeReady` draws the header, the daily-goal card, the continue card and two
 * horizontal rails. All navigation leaves through the four callbacks as route strings or plain
 * calls.
 */
package com.welvino.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welvino.WelviNoApp
import com.welvino.data.db.LessonProgressEntity
import com.welvino.data.db.PracticeSessionEntity
import com.welvino.data.db.UserStatsEntity
import com.welvino.domain.Catalog
import com.welvino.domain.allLessons
import com.welvino.domain.lessonRoute
import com.welvino.domain.songProgressId
import com.welvino.domain.songRoute
import com.welvino.ui.components.ErrorPane
import com.welvino.ui.components.GoalRing
import com.welvino.ui.components.LoadingPane
import com.welvino.ui.components.StarRow
import com.welvino.ui.theme.LocalPianoColors
import java.time.LocalTime

/**
 * Maps the loading and failed catalog states straight through; only a ready catalog is combined
 * with progress, stats and today's sessions.
 */
internal fun mapHome(
    catalog: Catalog,
    progress: List<LessonProgressEntity>,
    stats: UserStatsEntity?,
    today: List<PracticeSessionEntity>,
): HomeUi = when (catalog) {
    Catalog.Loading -> HomeUi.Loading
    is Catalog.Failed -> HomeUi.Failed(catalog.message)
    is Catalog.Ready -> {
        // `associateBy` keeps the last record when two progress rows share a lessonId, so
        // duplicates never fail here.
        val byId = progress.associateBy { it.lessonId }
        // Needs at least one lesson: with an empty list, `all.first()` below throws
        // NoSuchElementException.
        val all = catalog.allLessons()
        // Continue = first lesson not yet 3-starred; fall back to the first lesson.
        val next = all.firstOrNull { (byId[it.id]?.bestStars ?: 0) < 3 } ?: all.first()
        // `first` with a predicate throws if no chapter lists the chosen lesson; the chapter title
        // becomes the continue card's subtitle.
        val nextCh = catalog.chapters.first { c -> c.lessons.any { it.id == next.id } }
        // Greeting by hour: 11 gives morning, 12 gives afternoon, and 17 through 4 give evening.
        // Missing stats fall back to a streak of 0 and a 10-minute goal. Songs always use the
        // "easy" level, so both the route and the stars read from the easy progress id.
        HomeUi.Ready(
            greeting = when (LocalTime.now().hour) {
                in 5 until 12 -> "Good morning"
                in 12 until 17 -> "Good afternoon"
                else -> "Good evening"
            },
            streak = stats?.streak ?: 0,
            goalMinutes = stats?.dailyGoalMinutes ?: 10,
            todaySeconds = today.sumOf { it.durationSec },
            continueTitle = next.title,
            continueSubtitle = nextCh.title,
            continueStars = byId[next.id]?.bestStars ?: 0,
            continueRoute = lessonRoute(next.id),
            chapters = catalog.chapters.map { c ->
                HomeChapter(
                    title = c.title,
                    subtitle = c.subtitle,
                    done = c.lessons.count { (byId[it.id]?.bestStars ?: 0) >= 1 },
                    total = c.lessons.size,
                )
            },
            songs = catalog.songs.map { s ->
                HomeSong(
                    title = s.title,
                    composer = s.composer,
                    route = songRoute(s.id, "easy"),
                    stars = byId[songProgressId(s.id, "easy")]?.bestStars ?: 0,
                )
            },
        )
    }
}

/**
 * Entry composable for the home route. It owns no navigation itself and forwards every tap to the
 * caller's callbacks.
 */
@Composable
fun HomeScreen(
    onPlay: (route: String) -> Unit,
    onOpenCourse: () -> Unit,
    onOpenSongs: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Throws ClassCastException unless the application object is a WelviNoApp.
    val app = LocalContext.current.applicationContext as WelviNoApp
    // `viewModel` returns the instance already stored for this owner, so the factory only runs
    // when no instance exists yet.
    val vm: HomeViewModel = viewModel(factory = HomeViewModel.factory(app.container))
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val state by vm.ui.collectAsStateWithLifecycle()

    // Refresh the day-dependent data whenever the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner removes the old observer and registers a fresh one.
    DisposableEffect(lifecycleOwner) {
        // A newly added observer is brought up to the owner's current state, so an already-resumed
        // screen also gets ON_RESUME and refreshes on first composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshDay()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves composition stops later resumes from
        // calling into this view model.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Binding the state to `s` lets the `is` branches smart-cast it to reach `message` and the
    // ready fields.
    when (val s = state) {
        HomeUi.Loading -> LoadingPane()
        is HomeUi.Failed -> ErrorPane(s.message)
        is HomeUi.Ready -> HomeReady(s, onPlay, onOpenCourse, onOpenSongs, onOpenSettings)
    }
}

@Composable
private fun HomeReady(
    state: HomeUi.Ready,
    onPlay: (route: String) -> Unit,
    onOpenCourse: () -> Unit,
    onOpenSongs: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Example: a 10-minute goal gives 600 s, and 450 s practiced gives progress 0.75. At 900 s
    // progress is 1.5, and the value goes to GoalRing as is. The zero check below keeps a 0-minute
    // goal from dividing by zero.
    val goalSec = state.goalMinutes * 60
    // Less than a minute of practice reads as "Under 1", while zero stays "0".
    val progress = if (goalSec == 0) 0f else state.todaySeconds.toFloat() / goalSec
    // Whole minutes use integer division: 450 s shows "7 / 10 min", 45 s shows "Under 1 / 10 min".
    val practiced = when {
        state.todaySeconds <= 0 -> "0 / ${state.goalMinutes} min"
        state.todaySeconds < 60 -> "Under 1 / ${state.goalMinutes} min"
        else -> "${state.todaySeconds / 60} / ${state.goalMinutes} min"
    }

    // The padding sits inside the scroll, so it scrolls with the content. `widthIn` then caps the
    // content at 760dp on wide screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .widthIn(max = 760.dp),
    ) {
        // Header
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the title column take the spare width, which pushes the streak and
            // settings button to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text("Free Piano", style = MaterialTheme.typography.displaySmall)
                Text(
                    state.greeting,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decorative icon with no content description; the number next to it is the streak
                // count.
                Icon(Icons.Filled.Whatshot, null, tint = LocalPianoColors.current.gold)
                Text(
                    "${state.streak}",
                    modifier = Modifier.padding(start = 2.dp, end = 4.dp),
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, null) }
        }

        Spacer(Modifier.height(16.dp))

        // Today's practice
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                GoalRing(progress)
                Column(modifier = Modifier.padding(start = 16.dp)) {
                    Text("Daily practice", style = MaterialTheme.typography.titleMedium)
                    Text(practiced, style = MaterialTheme.typography.bodyLarge)
                    // The goal counts as reached at exactly 100%, e.g. 600 of 600 s.
                    Text(
                        if (progress >= 1f) "Daily goal reached." else "A few focused minutes is enough.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // Continue
        Text("Continue", style = MaterialTheme.typography.titleLarge)
        // The whole card and its Play button both call `onPlay` with the same continue route.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clickable { onPlay(state.continueRoute) },
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    state.continueSubtitle.uppercase(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(state.continueTitle, style = MaterialTheme.typography.headlineSmall)
                StarRow(stars = state.continueStars, modifier = Modifier.padding(vertical = 6.dp))
                Button(onClick = { onPlay(state.continueRoute) }) { Text("Play") }
            }
        }

        // Course chapters rail
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes the spare width so "See all" sits at the right edge.
            Text("Course", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onOpenCourse) { Text("See all") }
        }
        // Each rail has its own scroll state, nested inside the page's vertical scroll.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every chapter tile calls `onOpenCourse` with no chapter argument, so each tile opens
            // the same course screen as "See all".
            state.chapters.forEach { ch ->
                Card(
                    modifier = Modifier
                        .width(210.dp)
                        .clickable(onClick = onOpenCourse),
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            ch.title,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            ch.subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.height(44.dp), // fixed 2-line region so tiles align
                        )
                        // `done` counts lessons with at least one star, e.g. "2 / 5 played".
                        Text(
                            "${ch.done} / ${ch.total} played",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
            }
        }

        // Songs rail (fixed 48dp title region so 1-/2-line titles keep the rest aligned)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Same header layout as the course rail, opening the songs list instead.
            Text("Songs", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onOpenSongs) { Text("See all") }
        }
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each song tile plays its easy-level route directly.
            state.songs.forEach { song ->
                Card(
                    modifier = Modifier
                        .width(200.dp)
                        .clickable { onPlay(song.route) },
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            song.title,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.height(48.dp),
                        )
                        // One line only, and no ellipsis is set, so long composer names are cut at
                        // the tile edge.
                        Text(
                            song.composer,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                        // Shows the best stars recorded for the song's easy level, 0 when nothing
                        // is stored.
                        StarRow(stars = song.stars, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }
        }
    }
}
