package com.welvino.domain

/** Which staff hand an arrangement plays. */
enum class HandFilter { RIGHT, LEFT, BOTH }
