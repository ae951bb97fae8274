/*
 * Lists the microphone-permission prompt states that micPrompt chooses between.
 */
package com.welvino.domain

enum class MicPrompt { Hidden, Ask, Settings }
