/*
 * Defines the app's light and dark Material color schemes, a matching pair of piano palettes, two
 * font families and a type scale. WelviNoTheme then chooses one set from a single darkTheme flag.
 * That flag defaults to the system dark-mode setting and picks both the piano palette and the
 * Material scheme, so the two always change together. The palette is published through
 * LocalPianoColors, and the scheme and AppType go to MaterialTheme, which wraps the caller's
 * content.
 */
package com.welvino.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.welvino.R

// Fraunces for display/headline text, Nunito for UI text.
private val Nunito = FontFamily(
    Font(R.font.nunito_regular, FontWeight.Normal),
    Font(R.font.nunito_semibold, FontWeight.SemiBold),
    Font(R.font.nunito_bold, FontWeight.Bold),
)

/**
 * Only SemiBold and Bold files are registered here, and every AppType style that uses Fraunces
 * asks for SemiBold.
 */
private val Fraunces = FontFamily(
    Font(R.font.fraunces_semibold, FontWeight.SemiBold),
    Font(R.font.fraunces_bold, FontWeight.Bold),
)

/**
 * Any role not listed here, such as tertiary, keeps the lightColorScheme default. Each on* color
 * is meant for content drawn over the base role with the same name.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFFC44722),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD8CC),
    onPrimaryContainer = Color(0xFF3C0E00),
    secondary = Color(0xFF1F6F62),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCDE8E1),
    onSecondaryContainer = Color(0xFF00201B),
    background = Color(0xFFF6F1E8),
    onBackground = Color(0xFF1C1915),
    surface = Color(0xFFFFFCF7),
    onSurface = Color(0xFF1C1915),
    surfaceVariant = Color(0xFFEBE3D6),
    onSurfaceVariant = Color(0xFF5C564E),
    error = Color(0xFFB3261E),
    onError = Color.White,
    outline = Color(0xFFD9D0C3),
)

/**
 * Sets the same roles as LightScheme, so flipping darkTheme replaces every listed role and leaves
 * the unlisted ones at the darkColorScheme defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFFFF8A62),
    onPrimary = Color(0xFF3C1206),
    primaryContainer = Color(0xFF8C3418),
    onPrimaryContainer = Color(0xFFFFD8CC),
    secondary = Color(0xFF7DDEC8),
    onSecondary = Color(0xFF00382F),
    secondaryContainer = Color(0xFF0E4F45),
    onSecondaryContainer = Color(0xFFCDE8E1),
    background = Color(0xFF12110F),
    onBackground = Color(0xFFF4EFE6),
    surface = Color(0xFF1C1A17),
    onSurface = Color(0xFFF4EFE6),
    surfaceVariant = Color(0xFF2A2622),
    onSurfaceVariant = Color(0xFFC9C0B4),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    outline = Color(0xFF3A342C),
)

/**
 * This is also the value LocalPianoColors gives outside WelviNoTheme.
 */
private val LightPiano = PianoPalette(
    rightHand = Color(0xFF2F6FED),
    leftHand = Color(0xFFE07A2F),
    hit = Color(0xFF1F8A4C),
    miss = Color(0xFFC62828),
    gold = Color(0xFFE0A106),
    keyWhite = Color(0xFFFFFBF5),
    keyWhiteDown = Color(0xFFFFE1D6),
    keyBlack = Color(0xFF241C22),
    keyBlackDown = Color(0xFF4A3038),
    bed = Color(0xFF3A312B),
    staff = Color(0xFF2A2622),
)

/**
 * Used only when WelviNoTheme runs with darkTheme true. A composable outside WelviNoTheme gets
 * LightPiano from LocalPianoColors, even when the system is in dark mode.
 */
private val DarkPiano = PianoPalette(
    rightHand = Color(0xFF8CB4FF),
    leftHand = Color(0xFFFFB074),
    hit = Color(0xFF7DDEA4),
    miss = Color(0xFFFF8A80),
    gold = Color(0xFFFFD56A),
    keyWhite = Color(0xFFE7E1D8),
    keyWhiteDown = Color(0xFFFFC7B4),
    keyBlack = Color(0xFF0E0D0C),
    keyBlackDown = Color(0xFF3A2A28),
    bed = Color(0xFF0C0B0A),
    staff = Color(0xFFE6DFD4),
)

/** Piano-specific colors, provided alongside Material's ColorScheme from
 *  WelviNoTheme. Defaults to LightPiano outside of WelviNoTheme. */
val LocalPianoColors = staticCompositionLocalOf { LightPiano }

/**
 * Styles not set here keep the Typography defaults, which do not use Nunito or Fraunces. For
 * example, titleMedium and bodyLarge are both 16sp with a 22sp line height and differ only in
 * weight, Bold against Normal.
 */
private val AppType = Typography(
    displaySmall  = TextStyle(
        fontSize = 34.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fraunces,
        lineHeight = 40.sp,
    ),
    headlineMedium= TextStyle(
        fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fraunces,
        lineHeight = 34.sp,
    ),
    headlineSmall = TextStyle(
        fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fraunces,
        lineHeight = 30.sp,
    ),
    titleLarge    = TextStyle(
        fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito,
        lineHeight = 26.sp,
    ),
    titleMedium   = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito,
        lineHeight = 22.sp,
    ),
    bodyLarge     = TextStyle(
        fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = Nunito,
        lineHeight = 22.sp,
    ),
    bodyMedium    = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = Nunito,
        lineHeight = 20.sp,
    ),
    labelLarge    = TextStyle(
        fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = Nunito,
        lineHeight = 18.sp,
    ),
    labelMedium   = TextStyle(
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Nunito,
        lineHeight = 16.sp,
    ),
)

/**
 * Because isSystemInDarkTheme is the default, the theme follows system dark mode whenever the
 * caller passes no darkTheme value.
 */
@Composable
fun WelviNoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // No dynamic (Material You) color.
    val piano = if (darkTheme) DarkPiano else LightPiano

    // LocalPianoColors is a static local, so providing a new palette recomposes everything under
    // this provider. That happens only when darkTheme flips.
    CompositionLocalProvider(LocalPianoColors provides piano) {
        // Nested inside the provider, so content can read both the piano palette and the Material
        // scheme, both chosen from the same darkTheme value.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkScheme else LightScheme,
            typography = AppType,
            content = content,
        )
    }
}
