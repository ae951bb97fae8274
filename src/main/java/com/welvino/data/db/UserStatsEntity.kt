package com.welvino.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** streak + 每日目标分钟（单例行）。 */
@Entity(tableName = "user_stats")
data class UserStatsEntity(
    @PrimaryKey val id: Int = 1,
    val streak: Int,
    val bestStreak: Int,
    val lastPracticeEpochDay: Long, // 最近一次练习日的纪元日
    val dailyGoalMinutes: Int,
)
