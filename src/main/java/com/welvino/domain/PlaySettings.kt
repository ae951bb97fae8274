package com.welvino.domain

// Resolves the settings a piece opens with from the player's saved choices and the
// piece's own defaults. A null saved value means the player has not chosen one.

/** The hands a piece plays with; only a piece set to `Both` resolves from the saved choice. */
fun handForPiece(saved: HandFilter?, pieceHand: HandFilter): HandFilter =
    if (pieceHand == HandFilter.BOTH) saved ?: HandFilter.BOTH else pieceHand

/** A saved mode wins; otherwise the piece's mode is used. */
fun modeForPiece(saved: PlayMode?, pieceMode: PlayMode): PlayMode = saved ?: pieceMode

/** Tempo is the player's own; the piece only seeds it. Clamped to 40..168 BPM. */
fun tempoForPiece(saved: Int?, pieceTempo: Int): Int = (saved ?: pieceTempo).coerceIn(40, 168)

/** A saved score view wins; otherwise the piece's view is used. */
fun viewForPiece(saved: ScoreView?, pieceView: ScoreView): ScoreView = saved ?: pieceView

/**
 * Microphone is the session's default; the saved input is only used once the
 * microphone choice has been decided and an input was saved.
 */
fun inputForSession(saved: InputMode?, micDecided: Boolean): InputMode =
    if (!micDecided || saved == null) InputMode.MIC else saved
