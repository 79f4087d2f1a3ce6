package com.bravirio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The only colour scheme. Its background is close to Ink.Background but not the same value.
 */
private val DarkColors = darkColorScheme(
    primary = Ink.Accent,
    onPrimary = Ink.OnAccent,
    background = Color(0xFF0E0E14),
    onBackground = Ink.TextPrimary,
    surface = Ink.Surface,
    onSurface = Ink.TextPrimary,
    surfaceVariant = Color(0xFF23232F),
    onSurfaceVariant = Color(0xFFCCCCCC),
    error = Ink.Danger,
)

@Composable
fun BraviRioTheme(content: @Composable () -> Unit) {
    // The app is always dark, whatever the system setting.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
