/*
 * Holds one song's title, composer, route string and star count.
 */
package com.welvino.ui.home

data class HomeSong(
    val title: String,
    val composer: String,
    val route: String,
    val stars: Int,
)
