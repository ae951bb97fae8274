package com.welvino.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welvino.ui.course.CourseScreen

/**
 * Course route. Thin supplier: provides onNavigate lambda.
 * remember(nav) keeps lambda identity stable across recompositions.
 */
class CourseDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Plain navigate pushes the route on top, so back returns to the course list.
        val onNavigate: (String) -> Unit = remember(nav) {
            { route: String -> nav.navigate(route) }
        }

        // CourseScreen only receives navigation. Each target route is chosen by the screen itself.
        CourseScreen(onNavigate)
    }
}
