package com.welvino.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 一次练习会话（进度统计的数据底座）。 */
@Entity(tableName = "practice_sessions")
data class PracticeSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lessonId: String,
    val title: String,
    val epochDay: Long, // 纪元日（按天聚合用）
    val durationSec: Int, // 本次练习时长（秒）
    val accuracy: Float,
    val stars: Int,
    val completed: Boolean,
    val endedAtMs: Long,
)
