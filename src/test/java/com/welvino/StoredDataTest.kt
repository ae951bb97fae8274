/*
 * Tests the storage beneath settings and play without any UI: PlaySettingsRepository on a
 * DataStore file seeded from old SharedPreferences values, and ProgressRepository on an in-memory
 * Room database. The migration test opens the same file twice, each time with a fresh scope and
 * store, so the second opening sees only what the first persisted. The progress tests each get
 * their own database, which is closed afterward.
 */
package com.welvino

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvino.data.PlaySettingsRepository
import com.welvino.data.ProgressRepository
import com.welvino.data.UserPrefs
import com.welvino.data.db.AppDatabase
import com.welvino.domain.InputMode
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The stored data beneath the settings and the play screen: migration, attempts, streak. */
@RunWith(AndroidJUnit4::class)
class StoredDataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun legacyInputAndNoteLabelsAreCopiedOnceAndNeverAgain() = runBlocking {
        // commit writes synchronously, so the old keys exist before UserPrefs reads them.
        context.getSharedPreferences("welvino", Context.MODE_PRIVATE).edit()
            .putString("input", "MIDI").putBoolean("note_labels", false).commit()
        val prefs = UserPrefs(context)
        val file = File(context.filesDir, "migration.preferences_pb")
        // DataStore allows only one active instance per file, so each launch cancels its scope and
        // joins the job before the next launch opens the file.
        suspend fun launch(block: suspend (PlaySettingsRepository) -> Unit) {
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            val store = PreferenceDataStoreFactory.create(scope = scope) { file }
            // Both launches pass the same legacy MIDI and false; seeing TOUCH and true on the
            // second launch proves the legacy values are copied only when the store holds none.
            block(PlaySettingsRepository(store, scope, prefs.legacyInputName(), prefs.legacyNoteLabels()))
            scope.cancel(); scope.coroutineContext.job.join()
        }
        launch { repo ->
            val first = repo.awaitSettings()
            assertEquals(InputMode.MIDI, first.input)
            assertFalse(first.noteLabels)
            repo.setInput(InputMode.TOUCH); repo.setNoteLabels(true)
        }
        launch { repo ->
            val later = repo.awaitSettings()
            assertEquals(InputMode.TOUCH, later.input)
            assertTrue(later.noteLabels)
        }
    }

    private fun <T> withProgress(block: suspend (ProgressRepository, AppDatabase) -> T): T {
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        // The database is closed in finally, even when an assertion inside the block throws.
        try { return runBlocking { block(ProgressRepository(db), db) } } finally { db.close() }
    }

    @Test
    fun recordLogsAttemptsAndRaisesBestsOnlyUpward() = withProgress { repo, _ ->
        repo.record("a", "A", true, 2, 0.8f, 30)
        // The weaker second attempt counts toward attempts but lowers neither best stars nor best
        // accuracy.
        repo.record("a", "A", true, 1, 0.5f, 0)
        val best = repo.observeProgress().first().single()
        assertEquals(listOf(2, 2), listOf(best.bestStars, best.attempts))
        assertEquals(0.8f, best.bestAccuracy)
        val sessions = repo.observeRecent().first()
        // Sorted because only the set of logged durations matters here, not their order.
        assertEquals(listOf(1, 30), sessions.map { it.durationSec }.sorted())
        // Unfinished: under 20 s nothing is logged; from 20 s a session without stars or bests.
        repo.record("b", "B", false, 3, 0.9f, 19)
        assertEquals(2, repo.observeRecent().first().size)
        repo.record("b", "B", false, 3, 0.9f, 20)
        val left = repo.observeRecent().first().single { it.lessonId == "b" }
        assertEquals(listOf(0, 20), listOf(left.stars, left.durationSec))
        // Unfinished attempts create no progress row, so only lesson a is listed.
        assertEquals(listOf("a"), repo.observeProgress().first().map { it.lessonId })
    }

    @Test
    fun theStreakGrowsOnTheNextDayHoldsOnTheSameDayAndRestartsAfterAGap() = withProgress { repo, db ->
        val today = LocalDate.now().toEpochDay()
        // Overwrites the stats row with a chosen streak and last practice day, records one
        // finished attempt, and returns the resulting streak and best streak.
        suspend fun streakAfter(streak: Int, lastDay: Long): Pair<Int, Int> {
            val stats = db.dao().getStats()
            db.dao().upsertStats(stats!!.copy(streak = streak, lastPracticeEpochDay = lastDay))
            repo.record("a", "A", true, 3, 1f, 30)
            return db.dao().getStats()!!.let { it.streak to it.bestStreak }
        }
        // Creates the stats row that streakAfter reads with !!.
        repo.ensureStats()
        // Last practice yesterday: 4 grows to 5. Same day: 5 stays 5. Two days ago: the streak
        // restarts at 1 while the best stays 5.
        assertEquals(5 to 5, streakAfter(4, today - 1))
        assertEquals(5 to 5, streakAfter(5, today))
        assertEquals(1 to 5, streakAfter(5, today - 2))
    }
}
