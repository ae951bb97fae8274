package com.welvino.data

import kotlinx.serialization.Serializable

/** 一个章节 = 多个 Lesson 组成。 */
@Serializable
data class ChapterDto(
    val id: String,
    val title: String = "",
    val subtitle: String = "",
    val lessons: List<LessonDto> = emptyList(),
)
