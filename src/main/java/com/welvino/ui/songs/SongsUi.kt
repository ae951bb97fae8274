package com.welvino.ui.songs

/** What the song shelf renders: loading, a loaded collection, or failure. */
internal sealed interface SongsUi {
    /** The songs are being loaded. */
    data object Loading : SongsUi

    /** The collection as read when this state was produced. */
    data class Ready(val songs: List<SongCard>) : SongsUi

    /** Loading the songs failed; [message] says why. */
    data class Failed(val message: String) : SongsUi
}
