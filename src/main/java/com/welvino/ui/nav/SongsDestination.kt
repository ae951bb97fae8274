package com.welvino.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welvino.ui.songs.SongsScreen

/**
 * Songs route. Thin supplier: provides onNavigate lambda.
 * remember(nav) keeps lambda identity stable across recompositions.
 */
class SongsDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Plain navigate pushes the route on top, so back returns to the songs list.
        val onNavigate: (String) -> Unit = remember(nav) {
            { route: String -> nav.navigate(route) }
        }

        // SongsScreen only receives navigation. Each target route is chosen by the screen itself.
        SongsScreen(onNavigate)
    }
}
