/*
 * Builds the settings screen by taking the shared container from the application object, observing
 * the play settings and the progress stats as Compose state, and writing each choice straight
 * back. Theme and sound go to prefs, called directly from the click. Input mode, note labels,
 * intros, narration, daily goal and reset are suspend calls launched in a scope tied to this
 * composable. Resetting takes two steps: the button only raises the confirm flag, and the dialog's
 * Reset button starts resetProgress.
 */
package com.welvino.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welvino.WelviNoApp
import com.welvino.domain.InputMode
import com.welvino.domain.inputForSession
import com.welvino.domain.ThemePref
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onBack: () -> Unit, onMicTest: () -> Unit) {
    // The cast throws ClassCastException unless the application class is WelviNoApp, so this
    // screen relies on that app being the host.
    val app = LocalContext.current.applicationContext as WelviNoApp
    val container = app.container
    val prefs = container.prefs
    // Called without an initial value, so settings must be a StateFlow. The screen recomposes on
    // each new value and collects only while the lifecycle is at least STARTED.
    val play by container.playSettings.settings.collectAsStateWithLifecycle()
    val rawInput = play.input
    // The chip highlight below follows this derived value, not rawInput. A chip tap writes the
    // tapped mode as stored, so the highlighted chip can differ from what was last written.
    val input = inputForSession(rawInput, prefs.micAsked || prefs.legacyDeclined())
    // Stats start as null until the first emission, which is why the goal below needs a fallback.
    val stats by container.progress.observeStats().collectAsStateWithLifecycle(initialValue = null)
    val scope = rememberCoroutineScope()
    // The flag is held with remember, not rememberSaveable, so an open confirm dialog is lost when
    // the activity is recreated.
    var confirm by remember { mutableStateOf(false) }
    // Before stats arrive, the 10 min chip shows as selected. A stored goal that is not in the
    // chip list, such as 25, leaves no chip selected.
    val goal = stats?.dailyGoalMinutes ?: 10

    // verticalScroll comes before widthIn, so the scrolling area is capped at 760dp wide.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).widthIn(max = 760.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Text("Settings", style = MaterialTheme.typography.headlineMedium)
        }

        Section("Appearance")
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair maps a stored theme value to its label. A chip is selected when
            // prefs.theme equals its value, and a tap passes that value to chooseTheme.
            listOf(ThemePref.SYSTEM to "Match the device", ThemePref.LIGHT to "Light", ThemePref.DARK to "Dark")
                .forEach { (value, label) -> FilterChip(prefs.theme == value, { prefs.chooseTheme(value) }, { Text(label) }) }
        }

        Section("How you play")
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip launches setInput with its own mode. Selection compares against the
            // derived input from above, not the raw setting.
            listOf(InputMode.TOUCH to "Touch", InputMode.MIDI to "Keyboard", InputMode.MIC to "Microphone").forEach { (mode, label) ->
                FilterChip(input == mode, { scope.launch { app.container.playSettings.setInput(mode) } },
                    { Text(label) })
            }
        }
        // The microphone check is left entirely to the caller's onMicTest, and this screen holds
        // no state for it.
        OutlinedButton(modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp), onClick = onMicTest) {
            Text("Test the microphone")
        }
        Text("The microphone is the default. It hears one note at a time and never stores the audio. " +
                "USB MIDI works when a keyboard is plugged in. Pair Bluetooth MIDI in system settings first.",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)

        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text column take all width the switch leaves, which keeps the
            // switch at the row's end. The rows below repeat this layout.
            Column(Modifier.weight(1f)) {
                Text("App sound", style = MaterialTheme.typography.titleMedium)
                Text("The phone plays each note you touch.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
            // The method reference receives the switch's new checked value and passes it to
            // chooseSound unchanged.
            Switch(prefs.sound, prefs::chooseSound)
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Note names", style = MaterialTheme.typography.titleMedium)
                Text("Show C, D, E on the keys, falling notes, and staff.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
            // Here it is the Switch's new checked value, written to the note-labels key alone.
            Switch(play.noteLabels, { scope.launch {
                app.container.playSettings.setNoteLabels(it)
            } })
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Show intros", style = MaterialTheme.typography.titleMedium)
                Text("Show the introduction the first time you open a lesson or song. Replay it from the course, a song, or the play screen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
            // Same pattern as the note names switch: it is the new checked value, and only
            // showIntros is written.
            Switch(play.showIntros, { scope.launch {
                app.container.playSettings.setShowIntros(it)
            } })
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Spoken narration", style = MaterialTheme.typography.titleMedium)
                Text("Off by default. When on, intros are read aloud with the best British English voice installed on this phone.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            }
            // The narration switch shows and writes only the spokenNarration flag. The voice
            // choice described above is not made here.
            Switch(play.spokenNarration, { scope.launch {
                app.container.playSettings.setSpokenNarration(it)
            } })
        }

        Section("Daily goal")
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each tap launches setDailyGoal with its minutes. The chip shows as selected once the
            // stats flow reports the new goal back.
            listOf(5, 10, 15, 20, 30).forEach { minutes ->
                FilterChip(goal == minutes, {
                    scope.launch { app.container.progress.setDailyGoal(minutes) }
                }, { Text("$minutes min") })
            }
        }

        Section("On this device")
        // This button only opens the dialog and erases nothing by itself.
        OutlinedButton(modifier = Modifier.padding(horizontal = 20.dp), onClick = { confirm = true }) {
            Text("Reset all progress")
        }

        Section("About")
        Text("Free Piano 1.4.0 is a personal, offline practice app. It is not affiliated with " +
                "JoyTunes or Simply Piano. Lessons and songs are public-domain melodies with " +
                "simplified arrangements written for this app. The piano tone is synthesized on " +
                "the phone. Pitch detection is an original implementation of the YIN algorithm.",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodyMedium)
    }

    // The dialog sits outside the Column, so it overlays the screen and is not part of the scroll.
    // A back press or an outside tap closes it through onDismissRequest without resetting.
    if (confirm) {
        // Reset first clears the flag so the dialog closes, then launches resetProgress. The
        // coroutine runs in the composable's scope, which is cancelled if this screen leaves
        // composition.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Reset all progress?") },
            text = { Text("This erases every attempt and every mastered level. It cannot be undone.") },
            confirmButton = { TextButton({ confirm = false; scope.launch { container.progress.resetProgress() } }) { Text("Reset") } },
            dismissButton = { TextButton({ confirm = false }) { Text("Cancel") } },
        )
    }
}

/**
 * The expression body returns the Text call's Unit result, giving every section header the same
 * padding and titleLarge style.
 */
@Composable
private fun Section(title: String) = Text(title,
    modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 8.dp),
    style = MaterialTheme.typography.titleLarge)
