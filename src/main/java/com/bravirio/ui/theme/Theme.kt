package com.bravirio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The only colour scheme. Its background is close to Ink.background but not the same value.
 */
private val DarkColors = darkColorScheme(
    primary = Ink.accent,
    onPrimary = Ink.onAccent,
    background = Color(0xFF0E0E14),
    onBackground = Ink.textPrimary,
    surface = Ink.surface,
    onSurface = Ink.textPrimary,
    surfaceVariant = Color(0xFF23232F),
    onSurfaceVariant = Color(0xFFCCCCCC),
    error = Ink.danger,
)

@Composable
fun BraviRioTheme(content: @Composable () -> Unit) {
    // The app is always dark, whatever the system setting.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
