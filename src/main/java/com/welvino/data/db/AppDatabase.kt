/*
 * Room database over the lesson progress, practice session and user stats tables. Because create
 * uses the destructive fallback, a version change without a migration deletes all stored data.
 */
package com.welvino.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [LessonProgressEntity::class, PracticeSessionEntity::class, UserStatsEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): ProgressDao

    companion object {
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "welvino.db")
                // schema 变更时直接重建数据库。
                .fallbackToDestructiveMigration()
                .build()
    }
}
