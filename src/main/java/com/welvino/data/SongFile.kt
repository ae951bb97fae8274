/*
 * Wraps the song list; input that lacks songs decodes to an empty list.
 */
package com.welvino.data

import kotlinx.serialization.Serializable

@Serializable
data class SongFile(
    val songs: List<SongDto> = emptyList(),
)
