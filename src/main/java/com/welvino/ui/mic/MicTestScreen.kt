/*
 * Shows a microphone test screen that switches playback input to the microphone, starts capture
 * from the app container's mic once RECORD_AUDIO is granted, and displays the live level and
 * detected note. The mic callbacks post their updates through a main-looper Handler before writing
 * the remembered Compose state that the UI reads. A lifecycle observer restarts capture on each
 * resume and stops it on stop, and leaving composition also removes the observer and stops the
 * mic.
 */
package com.welvino.ui.mic

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welvino.WelviNoApp
import com.welvino.domain.InputMode
import com.welvino.domain.noteLabel

@Composable
fun MicTestScreen(onBack: () -> Unit) {
  val context = LocalContext.current
  // Throws ClassCastException if the application class is not WelviNoApp.
  val app = context.applicationContext as WelviNoApp
  val prefs = app.container.prefs
  var rms by remember { mutableFloatStateOf(0f) }
  var note by remember { mutableStateOf<String?>(null) }
  var message by remember { mutableStateOf<String?>(null) }
  // Bumped on every resume, so a grant given in system settings meanwhile is read again.
  var resumeTick by remember { mutableIntStateOf(0) }
  // Reading resumeTick here makes each increment trigger recomposition, which is what makes the
  // permission check run again.
  val granted =
      resumeTick >= 0 &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED
  // The mic callbacks post through this handler, so the Compose state they change is written on
  // the main thread.
  val mainHandler = remember { Handler(Looper.getMainLooper()) }

  // Keyed on Unit, so the input mode is set once each time the screen enters composition.
  LaunchedEffect(Unit) { app.container.playSettings.setInput(InputMode.MIC) }

  // Capture restarts whenever the permission result or prefs.micEpoch changes, and nothing starts
  // while permission is missing.
  LaunchedEffect(granted, prefs.micEpoch) {
    if (!granted) return@LaunchedEffect
    app.container.mic.start(
        {},
        { msg -> mainHandler.post { message = msg } },
        { snap ->
          mainHandler.post {
            // A snapshot with confidence 0.44 clears the note even when midi is present, while
            // confidence 0.45 with a midi value shows noteLabel of that value.
            rms = snap.rms
            // Show a note name only when the pitch detection is confident enough.
            note = if (snap.confidence >= 0.45 && snap.midi != null) noteLabel(snap.midi) else null
          }
        },
    )
  }

  val lifecycleOwner = LocalLifecycleOwner.current
  // Keyed on granted so the observer reads the current permission value, and a change disposes the
  // old observer and registers a new one.
  DisposableEffect(lifecycleOwner, granted) {
      val observer = LifecycleEventObserver { _, event ->
          if (event == Lifecycle.Event.ON_RESUME) {
              resumeTick++
              if (granted) {
                  // Uses the same callbacks as the LaunchedEffect start, so resuming restores
                  // level, note and error updates.
                  app.container.mic.start({}, { msg -> mainHandler.post { message = msg } }, { s -> mainHandler.post { rms = s.rms; note = if (s.confidence >= 0.45 && s.midi != null) noteLabel(s.midi) else null } })
              }
          }
          // Stopping on ON_STOP keeps the mic off while the screen is not visible, and the next
          // ON_RESUME starts it again.
          if (event == Lifecycle.Event.ON_STOP) app.container.mic.stop()
      }
      lifecycleOwner.lifecycle.addObserver(observer)
      onDispose {
          lifecycleOwner.lifecycle.removeObserver(observer)
          // Also stops capture when granted changes, and the LaunchedEffect restarts it if the
          // permission is present.
          app.container.mic.stop()
      }
  }

  Column(Modifier.fillMaxSize()) {
    Row {
      IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
      }
      Text(
          "Microphone test",
          style = MaterialTheme.typography.headlineMedium,
          modifier = Modifier.padding(top = 12.dp),
      )
    }
    Text(
        "Play one note on the piano. The bar should move, and the note name should appear. " +
            "Audio is not saved.",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
    MicLevelRow(rms, note, granted)
    if (!granted) {
      Text(
          "Allow the microphone in the prompt to start the test.",
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.bodyMedium,
          modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
      )
    }
    // Only the mic's error callback sets this, and nothing on this screen clears it, so the last
    // message stays visible.
    message?.let {
      Text(
          it,
          color = MaterialTheme.colorScheme.error,
          modifier = Modifier.padding(horizontal = 20.dp),
      )
    }
  }
}
