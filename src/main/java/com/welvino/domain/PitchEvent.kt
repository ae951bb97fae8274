/*
 * These are the two events the pitch tracker emits: a confirmed note start and the end of sound.
 */
package com.welvino.domain

/** 听音事件。 */
sealed interface PitchEvent {
    /** 稳定音头：新主音确认或同音明显重拨时发出。 */
    data class Attack(val midi: Int) : PitchEvent
    data object Release : PitchEvent
}
