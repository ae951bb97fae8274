package com.welvino.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 每首课程的累计进度（最高星级/最高准确率/尝试次数）。 */
@Entity(tableName = "lesson_progress")
data class LessonProgressEntity(
    @PrimaryKey val lessonId: String,
    val bestStars: Int,
    val bestAccuracy: Float,
    val attempts: Int,
    val lastPlayedMs: Long,
    val completed: Boolean,
)
