package com.welvino.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.welvino.domain.HandFilter
import com.welvino.domain.InputMode
import com.welvino.domain.PlayMode
import com.welvino.domain.SavedPlaySettings
import com.welvino.domain.ScoreView
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Persists the play-screen settings ([SavedPlaySettings]) across sessions from a DataStore
 * [Preferences] file.
 *
 * Each field is a dedicated key so changing one does not rewrite the rest. Reads expose an
 * eagerly-collected [StateFlow]; writes are suspend functions called from a coroutine when the
 * user toggles something.
 *
 * Defensive reads: an unknown/typo'd enum name on disk is treated as absent (so the in-memory
 * default wins) rather than crashing the app.
 *
 * One-time migration: [legacyInputName] / [legacyNoteLabels], passed in at construction, are
 * copied into the file the *first* time it is opened, then drop out of every subsequent launch.
 */
class PlaySettingsRepository(
    private val dataStore: DataStore<Preferences>,
    scope: CoroutineScope,
    private val legacyInputName: String? = null,
    private val legacyNoteLabels: Boolean? = null,
) {
    /**
     * Until the first file read lands, observers of settings see the plain SavedPlaySettings()
     * defaults; awaitSettings is the way to wait past them.
     */
    private val _settings = MutableStateFlow(SavedPlaySettings())
    val settings: StateFlow<SavedPlaySettings> = _settings.asStateFlow()

    /** Completes once the first value of [settings] has been loaded. */
    private val ready = CompletableDeferred<Unit>()

    init {
        // Migrate first, then keep [settings] in sync with the file.
        scope.launch {
            // Runs before collection starts, so the first value published already includes any
            // migrated legacy fields and awaitSettings never returns pre-migration values.
            migrateLegacy()
            dataStore.data.collect { prefs ->
                _settings.value = prefs.toModel()
                // Only the first emission opens the gate; later emissions just replace the value.
                if (!ready.isCompleted) ready.complete(Unit)
            }
        }
    }

    /** Suspends until the saved settings have been read for the first time. */
    suspend fun awaitSettings(): SavedPlaySettings {
        // After the first load, this may return a later emission rather than the first one read.
        ready.await()
        return _settings.value
    }

    /**
     * Reads the saved settings once, right now, rather than waiting for [settings]'s collection to
     * land.
     */
    suspend fun read(): SavedPlaySettings = dataStore.data.first().toModel()

    /** Overwrites the saved hand filter. */
    suspend fun setHand(hand: HandFilter) = edit { it[Keys.hand] = hand.name }

    /** Overwrites the saved mode. */
    suspend fun setMode(mode: PlayMode) = edit { it[Keys.mode] = mode.name }

    /** Overwrites the saved input source. */
    suspend fun setInput(input: InputMode) = edit { it[Keys.input] = input.name }

    /** Overwrites the saved tempo, clamped to the 40..168 range. */
    suspend fun setTempo(tempo: Int) = edit { it[Keys.tempo] = tempo.coerceIn(40, 168) }

    /** Overwrites the saved score view. */
    suspend fun setView(view: ScoreView) = edit { it[Keys.view] = view.name }

    /** Overwrites the saved note-labels toggle. */
    suspend fun setNoteLabels(show: Boolean) = edit { it[Keys.labels] = show }

    /** Overwrites the saved show-intros toggle. */
    suspend fun setShowIntros(show: Boolean) = edit { it[Keys.showIntros] = show }

    /** Overwrites the saved spoken-narration preference. */
    suspend fun setSpokenNarration(spoken: Boolean) = edit { it[Keys.spoken] = spoken }

    /**
     * Records that a lesson's intro card has been shown. Blank ids are ignored; the set is
     * read-modified-written in one edit so marking one card cannot clobber another marked in the
     * same instant.
     */
    suspend fun markIntroSeen(id: String) {
        edit { prefs ->
            if (id.isBlank()) return@edit
            // The saved ids form a set, so marking the same id twice leaves it unchanged. A
            // missing set reads as empty.
            prefs[Keys.seen] = prefs[Keys.seen].orEmpty() + id
        }
    }

    /**
     * Copies the two legacy fields into the file, but only the *first* time this runs against a
     * given store. The `migrated` flag is what makes that true: it is written in the same [edit]
     * as the copy, so once the copy lands no later launch will copy again over values the user
     * has since changed.
     */
    private suspend fun migrateLegacy() {
        dataStore.edit { prefs ->
            if (prefs[Keys.migrated] == true) return@edit
            legacyInputName?.let { prefs[Keys.input] = it }
            legacyNoteLabels?.let { prefs[Keys.labels] = it }
            // Set even when both legacy values are null, so a later launch that does pass them
            // will not copy them in.
            prefs[Keys.migrated] = true
        }
    }

    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        dataStore.edit { block(it) }
    }

    /**
     * valueOf throws on names not in the enum, so each of these fields falls back to null and the
     * in-memory default instead.
     */
    private fun Preferences.toModel(): SavedPlaySettings = SavedPlaySettings(
        hand = this[Keys.hand]?.let { runCatching { HandFilter.valueOf(it) }.getOrNull() },
        mode = this[Keys.mode]?.let { runCatching { PlayMode.valueOf(it) }.getOrNull() },
        input = this[Keys.input]?.let { runCatching { InputMode.valueOf(it) }.getOrNull() },
        tempo = this[Keys.tempo],
        view = this[Keys.view]?.let { runCatching { ScoreView.valueOf(it) }.getOrNull() },
        // Note labels default to shown until told otherwise.
        noteLabels = this[Keys.labels] ?: true,
        // Unset reads as "the card is on". Renaming this key would silently re-show every card
        // everyone has dismissed or seen.
        showIntros = this[Keys.showIntros] ?: true,
        // Unset reads as off.
        spokenNarration = this[Keys.spoken] ?: false,
        seenIntros = this[Keys.seen].orEmpty(),
    )

    /**
     * These strings are the on-disk key names. Renaming one orphans the stored value, and the
     * field reads as unset.
     */
    private object Keys {
        val hand = stringPreferencesKey("hand")
        val mode = stringPreferencesKey("mode")
        val input = stringPreferencesKey("input")
        // setTempo clamps before writing, e.g. 200 is stored as 168 and 10 as 40.
        val tempo = intPreferencesKey("tempo")
        val view = stringPreferencesKey("view")
        val labels = booleanPreferencesKey("note_labels")
        val showIntros = booleanPreferencesKey("show_intros")
        val spoken = booleanPreferencesKey("spoken_narration")
        val seen = stringSetPreferencesKey("seen_intros")
        val migrated = booleanPreferencesKey("migrated")
    }
}
