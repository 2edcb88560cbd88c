/*
 * Sets up the app's light Material 3 look: a palette of named colors, a color scheme that assigns
 * some of them to Material roles, a fixed type scale, and a composable that applies all of it.
 * TalsavoTheme passes the scheme and the typography to MaterialTheme, so any content it wraps
 * reads them from MaterialTheme. On a running device it also sets the system bar appearance on the
 * hosting Activity's window before composing that content.
 */
package com.talsavo.app

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Colors not used in TalsavoColors are only reached by name, not through colorScheme.
 */
val paper = Color(0xFFF5F4F0)
val pageBoard = Color(0xFFECEBE7)
val surfaceWhite = Color(0xFFFFFFFF)
val surfaceAlt = Color(0xFFFAF9F6)
/**
 * Of the neutrals, ink is onBackground and onSurface, muted is onSurfaceVariant and line is the
 * outline; bodyInk, faint and lineStrong appear in no scheme role.
 */
val ink = Color(0xFF221E1B)
val bodyInk = Color(0xFF4F4944)
val muted = Color(0xFF7E7770)
val faint = Color(0xFFAAA39C)
val line = Color(0xFFE5E0D9)
val lineStrong = Color(0xFFD6CFC6)

/**
 * Soft and Pale variants are light tints of their base hue; accentSoft serves as both
 * primaryContainer and secondaryContainer, with brown text on it.
 */
val accent = Color(0xFFF5C767)
val accentDeep = Color(0xFFD99A28)
val accentSoft = Color(0xFFFFF4D8)
val brown = Color(0xFF574336)
val brownSoft = Color(0xFFEFE7E0)
val green = Color(0xFF2F7D5A)
val greenStrong = Color(0xFF225E44)
val greenSoft = Color(0xFFE8F3EC)
val greenPale = Color(0xFFF3F8F4)
val coral = Color(0xFFC96347)
val coralSoft = Color(0xFFF8E9E3)
val blue = Color(0xFF567AA8)
val blueSoft = Color(0xFFEBF0F6)

/**
 * Only a light scheme exists, and roles not listed here keep the defaults of lightColorScheme.
 */
private val TalsavoColors = lightColorScheme(
    primary = brown,
    onPrimary = surfaceWhite,
    primaryContainer = accentSoft,
    onPrimaryContainer = brown,
    secondary = accent,
    onSecondary = brown,
    secondaryContainer = accentSoft,
    onSecondaryContainer = brown,
    tertiary = green,
    onTertiary = surfaceWhite,
    background = paper,
    onBackground = ink,
    surface = surfaceWhite,
    onSurface = ink,
    surfaceVariant = surfaceAlt,
    onSurfaceVariant = muted,
    error = coral,
    onError = surfaceWhite,
    outline = line
)

private fun talsavoTypography(): Typography {
    return Typography(
        displayLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 38.sp, lineHeight = 46.sp),
        displayMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 32.sp, lineHeight = 40.sp),
        headlineLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 26.sp, lineHeight = 34.sp),
        headlineMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 22.sp, lineHeight = 30.sp),
        headlineSmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 19.sp, lineHeight = 27.sp),
        titleLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 17.sp, lineHeight = 25.sp),
        titleMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 14.sp, lineHeight = 21.sp),
        titleSmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 12.sp, lineHeight = 18.sp),
        bodyLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 14.sp, lineHeight = 22.sp),
        bodyMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 12.sp, lineHeight = 19.sp),
        bodySmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 10.sp, lineHeight = 16.sp),
        labelLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 13.sp, lineHeight = 19.sp),
        labelMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 11.sp, lineHeight = 17.sp),
        labelSmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 9.sp, lineHeight = 14.sp)
    )
}

@Composable
fun TalsavoTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // isInEditMode is true inside layout preview tools, which have no real Activity window, so the
    // bar setup is skipped there.
    if (!view.isInEditMode) {
        // Dark system bar icons on the light background.
        SideEffect {
            // If the context is not an Activity, the as? cast gives null and the bars are left
            // unchanged.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                WindowCompat.getInsetsController(window, view).apply {
                    isAppearanceLightStatusBars = true
                    isAppearanceLightNavigationBars = true
                }
            }
        }
    }
    // Nested composables read these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(
        colorScheme = TalsavoColors,
        typography = talsavoTypography(),
        content = content
    )
}
