package com.welvino.domain

/**
 * Defines the three statuses a note can hold.
 */
enum class NoteStatus { PENDING, HIT, MISSED }
