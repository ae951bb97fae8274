package com.welvino.ui.play

/** Correct/wrong feedback flash; the nonce tells repeated flashes apart. */
data class Flash(val correct: Boolean, val nonce: Int)
