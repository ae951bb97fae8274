/*
 * Names a single hand; unlike HandFilter, it has no BOTH value.
 */
package com.welvino.domain

enum class Hand { RIGHT, LEFT }
