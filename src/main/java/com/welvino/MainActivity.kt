/*
 * Runs the whole UI in one activity. It picks light or dark from the saved theme preference,
 * creates one navigation controller, and hands each route to its screen inside a Scaffold. The
 * bottom bar watches the current back stack entry and shows only while the route is one of the
 * four tab routes. Destination objects are remembered per controller and called from the NavHost.
 * The microphone permission host is composed after the NavHost in the same content slot.
 */
package com.welvino

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.welvino.domain.ThemePref
import com.welvino.ui.mic.MicPermissionHost
import com.welvino.ui.nav.CourseDestination
import com.welvino.ui.nav.HomeDestination
import com.welvino.ui.nav.MicTestDestination
import com.welvino.ui.nav.PlayDestination
import com.welvino.ui.nav.Routes
import com.welvino.ui.nav.SettingsDestination
import com.welvino.ui.nav.SongsDestination
import com.welvino.ui.stats.StatsScreen
import com.welvino.ui.theme.WelviNoTheme

/** The tabs of the bottom bar: route, label and icon. */
private val Tabs = listOf(
    Triple(Routes.HOME, "Home", Icons.Filled.Home),
    Triple(Routes.COURSE, "Course", Icons.Filled.School),
    Triple(Routes.SONGS, "Songs", Icons.Filled.LibraryMusic),
    Triple(Routes.PROGRESS, "Progress", Icons.Filled.BarChart),
)

/**
 * The single activity; everything below it is Compose content driven by the shared container and
 * the navigation back stack.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Application.onCreate runs before any activity is created, so the lateinit container is
        // already set when this reads it.
        val prefs = (application as WelviNoApp).container.prefs
        setContent {
            // SYSTEM follows the device's dark setting from the current configuration, while LIGHT
            // and DARK force one palette whatever the device says.
            val dark = when (prefs.theme) {
                ThemePref.SYSTEM -> isSystemInDarkTheme()
                ThemePref.LIGHT -> false
                ThemePref.DARK -> true
            }
            WelviNoTheme(darkTheme = dark) {
                val nav = rememberNavController()
                // Collected as state, so bar visibility and tab selection recompose on every
                // navigation. Before the graph has an entry this is null, which leaves current
                // null and the bar hidden.
                val entry by nav.currentBackStackEntryAsState()
                val current = entry?.destination?.route
                Scaffold(
                    bottomBar = {
                        if (Tabs.any { it.first == current }) NavigationBar {
                            Tabs.forEach { (route, label, icon) ->
                                NavigationBarItem(
                                    selected = current == route,
                                    onClick = {
                                        nav.navigate(route) {
                                            // Popping back to the start destination with saveState
                                            // stops the stack from growing with each tab switch.
                                            // restoreState brings back the tab's saved stack, and
                                            // launchSingleTop prevents a second copy when the
                                            // current tab is tapped again.
                                            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                            launchSingleTop = true; restoreState = true
                                        }
                                    },
                                    icon = { Icon(icon, null) },
                                    label = { Text(label) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    val home = remember(nav) { HomeDestination(nav) }
                    // Like home above, each destination object is remembered against nav.
                    // Recompositions reuse it, and a new controller gets fresh ones.
                    val course = remember(nav) { CourseDestination(nav) }
                    val songs = remember(nav) { SongsDestination(nav) }
                    val settings = remember(nav) { SettingsDestination(nav) }
                    val micTest = remember(nav) { MicTestDestination(nav) }
                    val play = remember(nav) { PlayDestination(nav) }
                    // HOME is both the first screen and the destination that tab clicks pop back
                    // to.
                    NavHost(nav, startDestination = Routes.HOME, modifier = Modifier.padding(padding)) {
                        // with(...) puts the destination's members in scope, so its invoke is
                        // called with the back stack entry.
                        composable(Routes.HOME) { with(home) { invoke(it) } }
                        composable(Routes.COURSE) { with(course) { invoke(it) } }
                        composable(Routes.SONGS) { with(songs) { invoke(it) } }
                        // Progress has no destination object; StatsScreen is composed directly
                        // with no arguments.
                        composable(Routes.PROGRESS) { StatsScreen() }
                        composable(Routes.SETTINGS) { with(settings) { invoke(it) } }
                        composable(Routes.MIC_TEST) { with(micTest) { invoke(it) } }
                        // kind, id and variant are required string arguments with no default,
                        // while replay falls back to false when the route leaves it out.
                        composable(
                            Routes.PLAY,
                            arguments = listOf(
                                navArgument("kind") { type = NavType.StringType },
                                navArgument("id") { type = NavType.StringType },
                                navArgument("variant") { type = NavType.StringType },
                                navArgument("replay") { type = NavType.BoolType; defaultValue = false },
                            ),
                        ) { with(play) { invoke(it) } }
                    }
                    // Composed outside the NavHost, so it stays present whichever destination is
                    // showing.
                    MicPermissionHost()
                }
            }
        }
    }
}
