package com.welvino.domain

/** Theme preference: 跟随系统 / 浅色 / 深色. */
enum class ThemePref { SYSTEM, LIGHT, DARK }
