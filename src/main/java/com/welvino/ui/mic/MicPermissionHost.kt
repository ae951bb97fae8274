package com.welvino.ui.mic

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welvino.WelviNoApp
import com.welvino.domain.InputMode
import com.welvino.domain.MicPrompt
import com.welvino.domain.inputForSession
import com.welvino.domain.micPrompt
import kotlinx.coroutines.launch

/**
 * The microphone-permission dialog. Whether it shows, and which form it
 * takes, is decided by [micPrompt]: a rationale that leads into the system
 * prompt, or, once Android won't ask again, a pointer to the app's system
 * settings. It stays hidden while the intro covers the screen, after the
 * player dismisses it, and while the system prompt is open.
 */
@Composable
fun MicPermissionHost() {
    val context = LocalContext.current
    // Throws unless this runs inside an Activity's composition.
    val activity = context as Activity
    val app = activity.applicationContext as WelviNoApp
    val prefs = app.container.prefs
    val play by app.container.playSettings.settings.collectAsStateWithLifecycle()
    val introCovering by app.container.introCovering.collectAsStateWithLifecycle()

    val input = inputForSession(play.input, prefs.micAsked || prefs.legacyDeclined())
    val scope = rememberCoroutineScope()
    // Re-observe the grant whenever the player returns, so a grant from system
    // settings clears the dialog with no restart. The tick is the dependency
    // that re-runs the check.
    var resumeTick by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed to the owner, so a new owner gets a fresh observer and the old one is removed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Reading the tick here makes a resume re-run checkSelfPermission; the comparison itself holds
    // from zero upward and isn't what decides the grant.
    val granted = @Suppress("UNUSED_EXPRESSION") resumeTick >= 0 &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    // Before the first ask, shouldShowRequestPermissionRationale returns false, as it does after a
    // permanent denial, so micAsked is what tells the two apart and keeps a new player off the
    // Settings form.
    val canAskAgain = !prefs.micAsked || ActivityCompat
        .shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
    val prompt = micPrompt(input == InputMode.MIC, granted, prefs.micAsked, canAskAgain)

    var snooze by remember { mutableStateOf(false) }
    // True from the moment the system prompt opens until its result lands;
    // the dialog stays hidden meanwhile.
    var waitingForSystem by remember { mutableStateOf(false) }

    // The result is marked as asked whether it grants or denies, which turns later denials into
    // the Settings form.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult = {
            waitingForSystem = false
            // The player answered the real system prompt: this is their ask
            prefs.markMicAsked()
        },
    )

    // A change of input mode clears the snooze.
    LaunchedEffect(input) { snooze = false }

    // Every early return comes after the remembers and effects above, so they keep running while
    // the dialog is hidden.
    if (introCovering || prompt == MicPrompt.Hidden || snooze || waitingForSystem) return

    // The snooze lives only in this composition and isn't saved in prefs.
    val dismiss = remember { { snooze = true } }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            val onConfirm = remember(prompt, context, activity, launcher) {
                {
                    // The Settings path leaves waitingForSystem alone; the resume tick re-checks
                    // the grant when the player comes back.
                    if (prompt == MicPrompt.Settings) {
                        activity.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", activity.packageName, null)),
                        )
                    } else {
                        // Set before launching so the dialog is gone in the same frame; onResult
                        // clears it whatever the answer.
                        waitingForSystem = true
                        launcher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }
            TextButton(onClick = onConfirm) {
                Text(if (prompt == MicPrompt.Settings) "Open settings" else "Allow")
            }
        },
        dismissButton = {
            val onDecline = remember(prefs, scope, app) {
                {
                    prefs.declineMicForNow()
                    scope.launch { declineMicInBackground(app) }
                    // Ends the lambda in Unit rather than the Job from launch, so it fits onClick.
                    Unit
                }
            }
            TextButton(onClick = onDecline) {
                Text("Not now")
            }
        },
        title = { Text(if (prompt == MicPrompt.Settings) "Microphone is blocked" else "Hear your piano") },
        text = {
            Text(
                if (prompt == MicPrompt.Settings) {
                    "Android won't ask again. Turn the microphone on for Free Piano in " +
                        "system settings, then come back. Sound stays on this phone and " +
                        "is never saved."
                } else {
                    "Free Piano listens for the note you play on an acoustic piano. " +
                        "The microphone is used only while you practice, and the audio " +
                        "is never saved or sent."
                },
            )
        },
    )
}
