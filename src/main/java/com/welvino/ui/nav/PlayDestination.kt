/*
 * Reads the play route's kind, id, variant and replay arguments from the back-stack entry and
 * passes them to PlayScreen along with back and forward callbacks.
 */
package com.welvino.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.welvino.ui.play.PlayScreen

/**
 * Play route {kind}/{id}/{variant}?replay={replay}. Extracts the nav
 * args from entry.arguments and supplies the per-route lambdas PlayScreen needs
 * (onBack / onNavigate). remember(nav) keeps lambda identity stable.
 */
class PlayDestination(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A null bundle or missing argument falls back to an empty string, and replay to false, so
        // PlayScreen always gets non-null values.
        val kind = entry.arguments?.getString("kind") ?: ""
        val id = entry.arguments?.getString("id") ?: ""
        val variant = entry.arguments?.getString("variant") ?: ""
        val replay = entry.arguments?.getBoolean("replay") ?: false

        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        val onNavigate: (String) -> Unit = remember(nav) {
            { next: String ->
                nav.navigate(next) {
                    // Pops the Routes.PLAY entry and everything above it, so moving on replaces
                    // the current play screen instead of stacking another.
                    popUpTo(Routes.PLAY) { inclusive = true }
                }
            }
        }

        PlayScreen(
            kind,
            id,
            variant,
            replay,
            onBack,
            onNavigate,
        )
    }
}
