package com.welvino.domain

/** Which candidate AudioSource to prefer. */
enum class MicSourcePreference { MIC, VOICE_RECOGNITION, UNPROCESSED }
