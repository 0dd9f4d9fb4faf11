/*
 * Wraps content in MaterialTheme using a fixed light color scheme built from the app's palette.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not named here keep lightColorScheme defaults; primary CyberGold pairs with DeepCharcoal
 * text drawn on it.
 */
private val SiagaWargaColorScheme = lightColorScheme(
    primary = CyberGold,
    onPrimary = DeepCharcoal,
    primaryContainer = AmberGold,
    onPrimaryContainer = DeepCharcoal,
    secondary = MatteCharcoal,
    onSecondary = CrispWhiteText,
    secondaryContainer = DeepCharcoal,
    onSecondaryContainer = CrispWhiteText,
    tertiary = CrimsonRed,
    onTertiary = CrispWhiteText,
    background = SoftCoolGrey,
    onBackground = MatteCharcoal,
    surface = CrispPureWhite,
    onSurface = MatteCharcoal,
    surfaceVariant = SoftCoolGreyDarker,
    onSurfaceVariant = SubtleSlateText,
    error = CrimsonRed,
    onError = CrispWhiteText
)

/**
 * Always applies the light scheme, with no branch for system dark mode.
 */
@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = SiagaWargaColorScheme,
        typography = typography,
        content = content
    )
}
