/*
 * Wraps the Room DAO so the rest of the app reads live progress through Flows and writes through a
 * few suspend methods. Every writer reads the stats row and, if none is stored yet, starts from
 * defaultStats before upserting a changed copy. record first drops short unfinished runs. It then,
 * in one transaction, logs a session, advances the streak and, for completed lessons, merges the
 * best results into the lesson's progress row.
 */
package com.welvino.data

import androidx.room.withTransaction
import com.welvino.data.db.AppDatabase
import com.welvino.data.db.DayTotal
import com.welvino.data.db.LessonProgressEntity
import com.welvino.data.db.PracticeSessionEntity
import com.welvino.data.db.ProgressDao
import com.welvino.data.db.UserStatsEntity
import com.welvino.domain.updatedStreak
import java.time.LocalDate
import kotlin.math.max
import kotlinx.coroutines.flow.Flow

class ProgressRepository(private val db: AppDatabase) {
    private val dao: ProgressDao = db.dao()
    fun observeProgress(): Flow<List<LessonProgressEntity>> = dao.observeAll()
    fun observeRecent(): Flow<List<PracticeSessionEntity>> = dao.observeRecent()
    fun observeStats(): Flow<UserStatsEntity?> = dao.observeStats()
    fun observeTotalSeconds(): Flow<Long?> = dao.observeTotalSeconds()
    fun observeDay(day: Long): Flow<List<PracticeSessionEntity>> = dao.observeDay(day)
    fun observeSince(start: Long): Flow<List<DayTotal>> = dao.observeSince(start)

    /**
     * Inserts the default row only when none exists, so an existing goal or streak is never
     * overwritten.
     */
    suspend fun ensureStats() { if (dao.getStats() == null) dao.upsertStats(defaultStats()) }

    suspend fun setDailyGoal(minutes: Int) {
        val current = dao.getStats() ?: defaultStats()
        // Out-of-range goals are clamped rather than rejected, e.g. 3 becomes 5 and 90 becomes 60.
        dao.upsertStats(current.copy(dailyGoalMinutes = minutes.coerceIn(5, 60)))
    }

    /** 清掉所有课程完成记录与练习日志，连击归零，最佳连击与每日目标保留。 */
    suspend fun resetProgress() {
        // Running the deletes and the stats reset in one transaction means either all of them
        // apply or none do.
        db.withTransaction {
            dao.deleteProgress()
            dao.deleteSessions()
            val current = dao.getStats() ?: defaultStats()
            // -1 is the same "no practice day yet" value that defaultStats uses.
            dao.upsertStats(current.copy(streak = 0, lastPracticeEpochDay = -1))
        }
    }

    suspend fun record(
        progressId: String,
        title: String,
        completed: Boolean,
        stars: Int,
        accuracy: Float,
        durationSec: Int,
    ) {
        // 只有完成的课，或练够 20 秒的，才计入练习/连击。
        if (!completed && durationSec < 20) return
        val today = LocalDate.now().toEpochDay()
        // A completed run of 0 seconds is still stored as 1 second.
        val seconds = durationSec.coerceAtLeast(1)
        db.withTransaction {
            val stats = dao.getStats() ?: defaultStats()
            // Computed from the stored values before they are overwritten below, which is why
            // stats is read inside the transaction.
            val newStreak = updatedStreak(stats.streak, stats.lastPracticeEpochDay, today)
            dao.insertSession(
                PracticeSessionEntity(
                    lessonId = progressId,
                    title = title,
                    epochDay = today,
                    durationSec = seconds,
                    accuracy = accuracy.coerceIn(0f, 1f),
                    stars = if (completed) stars else 0,
                    completed = completed,
                    endedAtMs = System.currentTimeMillis(),
                )
            )
            dao.upsertStats(
                stats.copy(
                    // 每天一练即可续航，不要求过关
                    streak = newStreak,
                    bestStreak = max(stats.bestStreak, newStreak),
                    lastPracticeEpochDay = today,
                )
            )
            if (completed) {
                // attempts counts only completed runs, since unfinished sessions never reach this
                // block.
                val old = dao.find(progressId)
                dao.upsert(
                    LessonProgressEntity(
                        lessonId = progressId,
                        bestStars = max(old?.bestStars ?: 0, stars),
                        bestAccuracy = max(old?.bestAccuracy ?: 0f, accuracy),
                        attempts = (old?.attempts ?: 0) + 1,
                        lastPlayedMs = System.currentTimeMillis(),
                        completed = max(old?.bestStars ?: 0, stars) >= 1,
                    )
                )
            }
        }
    }

    /**
     * Fallback row for when getStats returns null; only ensureStats stores it as is.
     */
    private fun defaultStats(): UserStatsEntity = UserStatsEntity(1, 0, 0, -1L, 10)
}
