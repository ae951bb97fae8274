package com.welvino.domain

/**
 * A song and its arrangements.
 */
data class Song(
    val id: String,
    val title: String,
    val composer: String,
    val credit: String,
    val arrangements: List<Arrangement>,
)
