/*
 * Serializable song record; only id must be present when decoding, and every other field falls
 * back to an empty default.
 */
package com.welvino.data

import kotlinx.serialization.Serializable

@Serializable
data class SongDto(
    val id: String,
    val title: String = "",
    val composer: String = "",
    val credit: String = "",
    val arrangements: List<ArrangementDto> = emptyList(),
)
