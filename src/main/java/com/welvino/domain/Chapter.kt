package com.welvino.domain

/** A chapter grouping multiple lessons. */
data class Chapter(
    val id: String,
    val title: String,
    val subtitle: String,
    val lessons: List<Lesson>,
)
