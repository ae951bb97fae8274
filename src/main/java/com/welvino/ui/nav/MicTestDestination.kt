/*
 * Renders MicTestScreen with a back callback that pops the current entry off the shared
 * NavHostController's back stack; the entry argument goes unused.
 */
package com.welvino.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welvino.ui.mic.MicTestScreen

/**
 * MicTest route. Supplies onBack lambda.
 */
class MicTestDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }

        MicTestScreen(
            onBack,
        )
    }
}
