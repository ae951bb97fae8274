/*
 * Serializable note record; length, hand and finger fall back to defaults when absent.
 */
package com.welvino.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteDto(
    val midi: Int,
    val beat: Double,
    val length: Double = 1.0,
    val hand: String = "R",
    val finger: Int? = null,
)
