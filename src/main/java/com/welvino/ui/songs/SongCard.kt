package com.welvino.ui.songs

/** A song as drawn on the shelf: display strings, star counts, destinations. */
internal data class SongCard(
    val title: String,
    val composer: String,
    val credit: String,
    val easyStars: Int,
    val mediumStars: Int,
    val easyRoute: String,
    val mediumRoute: String,
)
