/*
 * Holds one chapter's title, subtitle and its done and total counts.
 */
package com.welvino.ui.home

data class HomeChapter(
    val title: String,
    val subtitle: String,
    val done: Int,
    val total: Int,
)
