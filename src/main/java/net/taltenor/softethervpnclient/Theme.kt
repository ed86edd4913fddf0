/*
 * Defines fixed light and dark Material 3 color schemes and a composable that picks one from the
 * dark-theme flag and hands it to MaterialTheme. Outside edit mode, it also sets the host
 * activity's status bar to the scheme's primary color and picks status-bar icons that contrast
 * with the theme.
 */
package net.taltenor.softethervpnclient

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val BrandBlue = Color(0xFF1565C0)
private val BrandBlueDark = Color(0xFF003C8F)
private val BrandTeal = Color(0xFF00897B)

/**
 * Roles not listed here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF3F73F6),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE4ECFF),
    onPrimaryContainer = Color(0xFF0E2458),
    secondary = Color(0xFF5B87E8),
    onSecondary = Color.White,
    tertiary = Color(0xFF7687B5),
    background = Color(0xFFF4F7FC),
    onBackground = Color(0xFF0B1220),
    surface = Color.White,
    onSurface = Color(0xFF0B1220),
    surfaceVariant = Color(0xFFF0F4FB),
    onSurfaceVariant = Color(0xFF667188),
    outline = Color(0xFFD5DDED),
    outlineVariant = Color(0xFFE5EAF4),
)

/**
 * This sets fewer roles than the light scheme. Roles such as onBackground, onSurface and outline
 * keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF3F73F6),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF10244D),
    onPrimaryContainer = Color(0xFFD3E2FF),
    secondary = Color(0xFF79AFFF),
    onSecondary = Color(0xFF001B44),
    tertiary = Color(0xFFA5B8E6),
    background = Color(0xFF030916),
    surface = Color(0xFF07101F),
    surfaceVariant = Color(0xFF101A2F),
)

/**
 * App theme. Also syncs the status bar to the primary color and picks light/dark
 * status-bar icons to match the theme.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // Skipped in edit mode (previews), where the view's context need not be an Activity.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the status bar follows a theme
        // switch.
        SideEffect {
            // The cast assumes the composition is hosted directly in an Activity. Any other
            // context throws ClassCastException.
            val window = (view.context as Activity).window
            window.statusBarColor = colors.primary.toArgb()
            // True requests dark icons, so the light theme gets dark icons and the dark theme gets
            // light ones.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }
    MaterialTheme(colorScheme = colors, content = content)
}
