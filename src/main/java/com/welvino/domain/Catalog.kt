package com.welvino.domain

/** Load state of the catalog: loading, ready or failed. */
sealed interface Catalog {
    data object Loading : Catalog
    /**
     * Chapters and songs become ready together; no state holds only one.
     */
    data class Ready(val chapters: List<Chapter>, val songs: List<Song>) : Catalog
    data class Failed(val message: String) : Catalog
}
