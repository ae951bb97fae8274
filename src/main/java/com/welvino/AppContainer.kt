package com.welvino

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.welvino.audio.MicInput
import com.welvino.audio.MidiInput
import com.welvino.audio.PianoEngine
import com.welvino.data.ContentParser
import com.welvino.data.PlaySettingsRepository
import com.welvino.data.ProgressRepository
import com.welvino.data.UserPrefs
import com.welvino.data.db.AppDatabase
import com.welvino.domain.Catalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * Everything the screens and view models share, built once per process. [readContent] reads a
 * bundled content file by name (the app's assets).
 */
class AppContainer(
    context: Context,
    readContent: (String) -> String = { name -> context.assets.open(name).bufferedReader().use { it.readText() } },
) {
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val prefs = UserPrefs(context)

    val playSettings = PlaySettingsRepository(
        PreferenceDataStoreFactory.create(scope = appScope) { context.preferencesDataStoreFile("play_settings") },
        appScope,
        prefs.legacyInputName(),
        prefs.legacyNoteLabels(),
    )

    val progress = ProgressRepository(AppDatabase.create(context))

    /** Loading, then the parsed course and songs, or Failed with the reason. */
    val catalog: StateFlow<Catalog> = flow {
        emit(
            try {
                Catalog.Ready(
                    ContentParser.parseCourse(readContent("course.json")),
                    ContentParser.parseSongs(readContent("songs.json")),
                )
            } catch (e: Exception) {
                Catalog.Failed(e.message ?: e.toString())
            },
        )
    }.stateIn(appScope, SharingStarted.Eagerly, Catalog.Loading)

    val piano = PianoEngine { prefs.soundEnabled }.also { it.prewarm() }

    val midi = MidiInput(context)

    val mic = MicInput(context)

    /** True while a piece's intro covers the screen; the microphone prompt waits for it. */
    val introCovering = MutableStateFlow(false)
}
