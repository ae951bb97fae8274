/*
 * Root shape of a course JSON file; a missing chapters key decodes as an empty list.
 */
package com.welvino.data

import kotlinx.serialization.Serializable

@Serializable
data class CourseFile(val chapters: List<ChapterDto> = emptyList())
