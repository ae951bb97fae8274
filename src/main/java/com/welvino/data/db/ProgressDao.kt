/*
 * Room queries for three tables: one progress row per lessonId that upsert replaces, an
 * append-only session log, and a single stats row at id 1. Methods returning Flow re-emit whenever
 * their table changes.
 */
package com.welvino.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ProgressDao {

    // ---- progress ----
    @Query("SELECT * FROM lesson_progress WHERE lessonId = :id")
    suspend fun find(id: String): LessonProgressEntity?

    @Upsert
    suspend fun upsert(entity: LessonProgressEntity)

    @Query("SELECT * FROM lesson_progress")
    fun observeAll(): Flow<List<LessonProgressEntity>>

    @Query("DELETE FROM lesson_progress")
    suspend fun deleteProgress()

    // ---- sessions（时间线）----
    @Insert
    suspend fun insertSession(session: PracticeSessionEntity)

    /**
     * Rows are emitted newest first and capped at 60; older sessions stay stored but are not
     * emitted.
     */
    @Query("SELECT * FROM practice_sessions ORDER BY endedAtMs DESC LIMIT 60")
    fun observeRecent(): Flow<List<PracticeSessionEntity>>

    @Query("SELECT * FROM practice_sessions WHERE epochDay = :day ORDER BY endedAtMs DESC")
    fun observeDay(day: Long): Flow<List<PracticeSessionEntity>>

    /**
     * SUM over an empty table returns NULL, so null here means no sessions exist yet.
     */
    @Query("SELECT SUM(durationSec) FROM practice_sessions")
    fun observeTotalSeconds(): Flow<Long?>

    /**
     * The seconds alias matches the DayTotal field name. Days with no sessions produce no row, and
     * start is inclusive.
     */
    @Query("SELECT epochDay, SUM(durationSec) AS seconds FROM practice_sessions WHERE epochDay >= :start GROUP BY epochDay")
    fun observeSince(start: Long): Flow<List<DayTotal>>

    @Query("DELETE FROM practice_sessions")
    suspend fun deleteSessions()

    // ---- user stats (streak / 每日目标)----
    @Query("SELECT * FROM user_stats WHERE id = 1")
    fun observeStats(): Flow<UserStatsEntity?>

    /**
     * This returns null until the first upsertStats call creates the row with its default id of 1.
     */
    @Query("SELECT * FROM user_stats WHERE id = 1")
    suspend fun getStats(): UserStatsEntity?

    @Upsert
    suspend fun upsertStats(stats: UserStatsEntity)
}
