/*
 * Kotlinx-serializable record of a midi number plus defaulted color, at and name fields.
 */
package com.welvino.data

import kotlinx.serialization.Serializable

/**
 * Only midi is required when decoding; missing fields take their defaults.
 */
@Serializable
data class IntroKeyDto(
    val midi: Int,
    val color: String = "yellow",
    val at: Int = 0,
    val name: Boolean = false,
)
