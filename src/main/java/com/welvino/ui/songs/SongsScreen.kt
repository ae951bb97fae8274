/*
 * Turns the catalog and saved lesson progress into a list of song cards and draws them with
 * Compose. mapSongs maps each catalog state to a matching SongsUi state, pairing every song's easy
 * and medium progress entries with their play routes. SongsScreen gets SongsViewModel from the app
 * container, collects its ui state and shows a loading pane, an error pane or the card list. Every
 * button hands a route string to onPlay, so navigation stays with the caller.
 */
package com.welvino.ui.songs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welvino.WelviNoApp
import com.welvino.data.db.LessonProgressEntity
import com.welvino.domain.Catalog
import com.welvino.domain.replayRoute
import com.welvino.domain.songProgressId
import com.welvino.domain.songRoute
import com.welvino.ui.components.ErrorPane
import com.welvino.ui.components.LoadingPane

/**
 * Pure mapping, so it can be tested without Compose; Loading and Failed pass through with the
 * message unchanged, and only Ready builds cards, one per song in catalog order.
 */
internal fun mapSongs(catalog: Catalog, progress: List<LessonProgressEntity>): SongsUi = when (catalog) {
    Catalog.Loading -> SongsUi.Loading
    is Catalog.Failed -> SongsUi.Failed(catalog.message)
    is Catalog.Ready -> SongsUi.Ready(
        catalog.songs.map { song ->
            val byId = progress.associateBy { it.lessonId }
            // A song with no progress entry for a difficulty shows 0 stars, e.g. a song played
            // only on easy with bestStars 2 gives easyStars 2 and mediumStars 0.
            SongCard(
                title = song.title,
                composer = song.composer,
                credit = song.credit,
                easyStars = byId[songProgressId(song.id, "easy")]?.bestStars ?: 0,
                mediumStars = byId[songProgressId(song.id, "medium")]?.bestStars ?: 0,
                easyRoute = songRoute(song.id, "easy"),
                mediumRoute = songRoute(song.id, "medium"),
            )
        },
    )
}

@Composable
fun SongsScreen(onPlay: (route: String) -> Unit) {
    // Assumes the application class is WelviNoApp; any other application fails this cast.
    val app = LocalContext.current.applicationContext as WelviNoApp
    // The factory runs only when no SongsViewModel exists yet for this owner; later recompositions
    // get the same instance.
    val vm: SongsViewModel = viewModel(factory = SongsViewModel.factory(app.container))
    // Collects only while the lifecycle is at least STARTED, and each new value recomposes the
    // when below.
    val ui by vm.ui.collectAsStateWithLifecycle()
    when (val state = ui) {
        SongsUi.Loading -> LoadingPane()
        is SongsUi.Failed -> ErrorPane(state.message)
        is SongsUi.Ready -> Column(
            modifier = Modifier.fillMaxSize().widthIn(max = 760.dp),
        ) {
            Text(
                text = "Songs",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 16.dp),
            )
            Text(
                text = "Public-domain pieces. Easy and medium arrangements " +
                    "written for Free Piano.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
            // An empty list still reaches the LazyColumn below, which then draws no items.
            if (state.songs.isEmpty()) {
                Text(
                    text = "No songs in the library yet.",
                    modifier = Modifier.padding(20.dp),
                )
            }
            // weight(1f) gives the list the height left under the two header texts, so it scrolls
            // inside the column.
            LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
                // Titles serve as item keys, which LazyColumn requires to be unique within the
                // list.
                items(state.songs, key = { it.title }) { song ->
                    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(text = song.title, style = MaterialTheme.typography.titleMedium)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { onPlay(song.easyRoute) }) {
                                    // Stars come from mapSongs, so an unplayed arrangement reads
                                    // as 0★.
                                    Text(text = "Easy ${song.easyStars}★")
                                }
                                OutlinedButton(onClick = { onPlay(song.mediumRoute) }) {
                                    Text(text = "Medium ${song.mediumStars}★")
                                }
                            }
                            // Replays the easy arrangement
                            TextButton(onClick = { onPlay(replayRoute(song.easyRoute)) }) {
                                Text(text = "Replay")
                            }
                        }
                    }
                }
            }
        }
    }
}
