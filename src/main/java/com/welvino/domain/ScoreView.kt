package com.welvino.domain

/** How the music scrolls past: falling notes or a staff. */
enum class ScoreView { FALLING, STAFF }
