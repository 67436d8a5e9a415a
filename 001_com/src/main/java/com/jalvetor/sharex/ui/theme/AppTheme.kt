package com.jalvetor.sharex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// ── Light color scheme ────────────────────────────────────────────────────────

private val LightColorScheme = lightColorScheme(
    // Primary
    primary = primaryAccent,
    onPrimary = textPrimary,
    primaryContainer = primaryAccent,
    onPrimaryContainer = textPrimary,

    // Secondary
    secondary = textSecondary,
    onSecondary = appBackground,

    // Tertiary / success states
    tertiary = successColor,
    onTertiary = textPrimary,

    // Background
    background = appBackground,
    onBackground = textPrimary,

    // Surface
    surface = appSurface,
    onSurface = textPrimary,
    surfaceVariant = appSurface,
    onSurfaceVariant = textSecondary,

    // Error
    error = errorColor,
    onError = textPrimary,

    // Outline
    outline = appBorder,
)

// ── Dark color scheme ─────────────────────────────────────────────────────────
// Uses the same palette as the light scheme.

private val DarkColorScheme = darkColorScheme(
    // Primary
    primary = primaryAccent,
    onPrimary = textPrimary,
    primaryContainer = primaryAccent,
    onPrimaryContainer = textPrimary,

    // Secondary
    secondary = textSecondary,
    onSecondary = appBackground,

    // Tertiary / success states
    tertiary = successColor,
    onTertiary = textPrimary,

    // Background
    background = appBackground,
    onBackground = textPrimary,

    // Surface
    surface = appSurface,
    onSurface = textPrimary,
    surfaceVariant = appSurface,
    onSurfaceVariant = textSecondary,

    // Error
    error = errorColor,
    onError = textPrimary,

    // Outline
    outline = appBorder,
)

// ── Theme composable ──────────────────────────────────────────────────────────

/**
 * Root theme for the ShareX app.
 *
 * Applies the app typography and the light or dark color scheme
 * via [MaterialTheme].
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val typography = rememberAppTypography()
    // Every role set here uses the same palette in both schemes, so darkTheme only changes the
    // roles left unset, such as the container and inverse colours, which take the light or dark
    // Material 3 defaults.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Descendants read these through MaterialTheme.colorScheme and MaterialTheme.typography;
    // anything composed outside this call gets the library defaults instead.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}
