/*
 * Renders HomeScreen for the home back-stack entry, handing it four callbacks that all act on the
 * one NavHostController given at construction; the entry argument is not read.
 */
package com.welvino.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.welvino.ui.home.HomeScreen

/**
 * Home route. Thin supplier: wires the navigation callbacks that HomeScreen needs,
 * nothing else. remember(nav) keeps lambda identity stable across recompositions.
 */
class HomeDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onNavigate: (String) -> Unit = remember(nav) {
            { route: String -> nav.navigate(route) }
        }
        // Course and songs act as top-level sections: navigating pops everything above the graph's
        // start destination while saving its state, restoreState brings back a section's saved
        // state, and launchSingleTop avoids a second copy of one already on top.
        val onCourse: () -> Unit = remember(nav) {
            { nav.navigate(Routes.COURSE) { popUpTo(nav.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true } }
        }
        val onSongs: () -> Unit = remember(nav) {
            { nav.navigate(Routes.SONGS) { popUpTo(nav.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true } }
        }
        val onSettings: () -> Unit = remember(nav) {
            { nav.navigate(Routes.SETTINGS) }
        }

        HomeScreen(
            onNavigate,
            onCourse,
            onSongs,
            onSettings,
        )
    }
}
