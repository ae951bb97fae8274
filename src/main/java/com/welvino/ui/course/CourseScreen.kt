/*
 * Turns the lesson catalog and saved progress into a flat list of course rows, then draws them as
 * a vertical path. mapCourse converts a Catalog and the progress entities into a CourseUi.
 * CourseScreen gets a CourseViewModel built from the app container, collects its ui state, and
 * shows a loading pane, an error pane or the list. In the list, chapter headers sit between
 * divider lines, and lessons appear as nodes whose text alternates sides of a central connector.
 * Taps go to onPlay with either the lesson route or its replay route, and the up-next id from
 * mapCourse drives both the label and the bubble colour.
 */
package com.welvino.ui.course

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welvino.WelviNoApp
import com.welvino.data.db.LessonProgressEntity
import com.welvino.domain.Catalog
import com.welvino.domain.HandFilter
import com.welvino.domain.allLessons
import com.welvino.domain.lessonRoute
import com.welvino.domain.replayRoute
import com.welvino.ui.components.ErrorPane
import com.welvino.ui.components.LoadingPane
import com.welvino.ui.components.StarRow

// Builds the course rows: a header per chapter, then its lessons numbered
// across the whole course. "Up next" is the first lesson below three stars.
internal fun mapCourse(catalog: Catalog, progress: List<LessonProgressEntity>): CourseUi = when (catalog) {
    // Loading and Failed pass straight through; only Ready builds rows.
    Catalog.Loading -> CourseUi.Loading
    is Catalog.Failed -> CourseUi.Failed(catalog.message)
    is Catalog.Ready -> {
        // Progress is keyed by lesson id; if an id repeats, associateBy keeps the last entry, and
        // a lesson with no entry counts as zero stars.
        val byId = progress.associateBy { it.lessonId }
        val rows = mutableListOf<CourseRow>()
        // The counter is not reset per chapter, so numbering runs on: with three lessons in
        // chapter one, chapter two starts at 4.
        var number = 1
        // Header keys get an "h-" prefix so they don't collide with node keys, which are bare
        // lesson ids; the LazyColumn needs every key to be unique.
        catalog.chapters.forEach { chapter ->
            rows += CourseRow.Header("h-${chapter.id}", chapter.title, chapter.subtitle)
            // The index i restarts in each chapter, so the side pattern restarts too: the first
            // lesson of every chapter has alignEnd false, the second true, and so on.
            chapter.lessons.forEachIndexed { i, lesson ->
                rows += CourseRow.Node(
                    lesson.id,
                    lesson.id,
                    lesson.title,
                    number++,
                    byId[lesson.id]?.bestStars ?: 0,
                    when (lesson.hand) {
                        // The when covers every HandFilter value, so adding a value breaks
                        // compilation here until it gets a label.
                        HandFilter.RIGHT -> "Right hand"
                        HandFilter.LEFT -> "Left hand"
                        HandFilter.BOTH -> "Both hands"
                    },
                    i % 2 == 1,
                    lessonRoute(lesson.id)
                )
            }
        }
        // Up next is the first lesson with fewer than three stars, missing progress counting as
        // zero: stars 3, 3, 1, 0 pick the third lesson. It is null when every lesson has three
        // stars, and then no node is marked.
        val upNext = catalog.allLessons().firstOrNull { (byId[it.id]?.bestStars ?: 0) < 3 }?.id
        CourseUi.Ready(rows, upNext)
    }
}

// Course path; every lesson is unlocked.
@Composable
fun CourseScreen(onPlay: (String) -> Unit) {
    // This cast throws unless the application class is WelviNoApp.
    val app = LocalContext.current.applicationContext as WelviNoApp
    // viewModel reuses an existing instance for this owner, so the factory only matters on the
    // first creation.
    val vm: CourseViewModel = viewModel(factory = CourseViewModel.factory(app.container))
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest value.
    val state by vm.ui.collectAsStateWithLifecycle()

    when (val s = state) {
        CourseUi.Loading -> LoadingPane()
        is CourseUi.Failed -> ErrorPane(s.message)
        is CourseUi.Ready -> Column(
            Modifier.fillMaxSize().widthIn(max = 760.dp)
        ) {
            Text(
                "Course",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp)
            )
            Text(
                "Everything is unlocked. Work in order, or jump anywhere.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)
            )
            // weight(1f) gives the list only the height left below the two texts, so it scrolls
            // inside the column rather than pushing past it.
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
            ) {
                // Stable keys let the list keep item state when progress changes reorder or
                // restyle rows.
                items(s.rows, key = { it.key }) { row ->
                    when (row) {
                        is CourseRow.Header -> Row(verticalAlignment = Alignment.CenterVertically) {
                            // This box and the matching one after the title take equal weight, so
                            // the chapter title stays centered between two lines of equal length.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(1.dp)
                                    .background(MaterialTheme.colorScheme.outline)
                            )
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                modifier = Modifier.padding(horizontal = 12.dp)
                            ) {
                                Text(
                                    row.title,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = MaterialTheme.colorScheme.primary
                                )
                                Text(
                                    row.subtitle,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(1.dp)
                                    .background(MaterialTheme.colorScheme.outline)
                            )
                        }
                        is CourseRow.Node -> LessonNode(
                            node = row,
                            upNext = s.upNextId == row.key,
                            onClick = { onPlay(row.route) },
                            onReplay = { onPlay(replayRoute(row.route)) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each node has a fixed height of 118dp, and its connector is equally tall, so the connectors of
 * consecutive nodes meet into one continuous line down the middle.
 */
@Composable
internal fun LessonNode(
    node: CourseRow.Node,
    upNext: Boolean,
    onClick: () -> Unit,
    onReplay: () -> Unit
) {
    // Snake connector plus step bubble on alternating sides; each node card
    // is tappable.
    Box(
        Modifier
            .fillMaxWidth()
            .height(118.dp)
            .clickable(onClick = onClick)
    ) {
        // Connector line runs underneath the bubble.
        Box(
            Modifier
                .align(Alignment.Center)
                .size(width = 3.dp, height = 118.dp)
                .background(MaterialTheme.colorScheme.outline)
        )
        // Both side slots take weight 1 and the bubble has a fixed width, so the bubble stays
        // centered over the connector whichever side holds the text.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // When alignEnd is true the text goes on the left, aligned toward the bubble;
            // otherwise it goes on the right.
            if (node.alignEnd) {
                Column(
                    Modifier.weight(1f).padding(end = 12.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    NodeCopy(node, upNext, TextAlign.End, onReplay)
                }
                // Any stars count as done here, even though up next needs three, so a one-star
                // lesson draws as done unless it is also up next.
                NodeBubble(node.number, node.stars > 0, upNext)
                Box(Modifier.weight(1f))
            } else {
                Box(Modifier.weight(1f))
                NodeBubble(node.number, node.stars > 0, upNext)
                Column(
                    Modifier.weight(1f).padding(start = 12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    NodeCopy(node, upNext, TextAlign.Start, onReplay)
                }
            }
        }
    }
}

/**
 * These texts go straight into the caller's Column, which supplies their stacking and horizontal
 * alignment.
 */
@Composable
private fun NodeCopy(node: CourseRow.Node, upNext: Boolean, align: TextAlign, onReplay: () -> Unit) {
    Text(node.title, style = MaterialTheme.typography.titleMedium, textAlign = align)
    Text(
        node.hand,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = align
    )
    StarRow(node.stars)
    // This clickable sits inside the card's clickable, so tapping here runs onReplay, which opens
    // the lesson's replay route, instead of the card's onClick.
    Text(
        "Replay intro",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        textAlign = align,
        modifier = Modifier.clickable(onClick = onReplay)
    )
    // Only the node whose key equals upNextId gets this label.
    if (upNext) {
        Text(
            "Up next",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Composable
private fun NodeBubble(number: Int, done: Boolean, upNext: Boolean) {
    // upNext is checked first, so the up-next lesson uses the primary colour even when it already
    // has stars.
    val bg = when {
        upNext -> MaterialTheme.colorScheme.primary
        done -> MaterialTheme.colorScheme.secondary
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val fg = when {
        upNext || done -> MaterialTheme.colorScheme.onPrimary
        else -> MaterialTheme.colorScheme.onSurface
    }
    Box(
        Modifier
            .padding(horizontal = 8.dp)
            .size(56.dp)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center
    ) {
        Text(number.toString(), color = fg, style = MaterialTheme.typography.titleMedium)
    }
}
