/*
 * Constant route strings; only PLAY has placeholders for arguments.
 */
package com.welvino.ui.nav

/** Navigation route patterns. */
object Routes {
    const val HOME = "home"
    const val COURSE = "course"
    const val SONGS = "songs"
    /**
     * Kind, id and variant are path segments; replay is a query argument.
     */
    const val PLAY = "play/{kind}/{id}/{variant}?replay={replay}"
    const val PROGRESS = "progress"
    const val SETTINGS = "settings"
    const val MIC_TEST = "mic-test"
}
