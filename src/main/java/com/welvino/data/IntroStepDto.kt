/*
 * Describes one serializable step with text, keys, optional hand, finger, anchor, label and arrow
 * values, and a demo flag.
 */
package com.welvino.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves out any field.
 */
@Serializable
data class IntroStepDto(
    val text: String = "",
    val keys: List<IntroKeyDto> = emptyList(),
    val hand: String? = null,
    val finger: Int? = null,
    val anchor: Int? = null,
    val label: String? = null,
    val arrow: Int? = null,
    val demo: Boolean = false,
)
