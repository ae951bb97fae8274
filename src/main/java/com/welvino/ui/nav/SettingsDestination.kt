/*
 * Renders SettingsScreen with two callbacks over the shared NavHostController: one pops the
 * settings entry to go back, the other pushes the mic test route on top, so back from mic test
 * returns here.
 */
package com.welvino.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welvino.ui.settings.SettingsScreen

/**
 * Settings route. Supplies onBack and onMicTest lambdas.
 */
class SettingsDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        val onMicTest: () -> Unit = remember(nav) {
            { nav.navigate(Routes.MIC_TEST) }
        }

        SettingsScreen(
            onBack,
            onMicTest,
        )
    }
}
