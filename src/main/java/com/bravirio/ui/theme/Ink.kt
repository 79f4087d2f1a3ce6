package com.bravirio.ui.theme

import androidx.compose.ui.graphics.Color

// The Ink palette: base colours shared by the app's screens.
object Ink {
    val background = Color(0xFF0B0B12)
    val surface = Color(0xFF16161F)
    val surfaceRaised = Color(0xFF20202C)
    /**
     * accent and onAccent match PLAYER_COLORS[3] and PLAYER_ON_COLORS[3]; change them together to
     * keep the pair aligned.
     */
    val accent = Color(0xFFFFC53D)
    val onAccent = Color(0xFF1A1500)
    val danger = Color(0xFFFF5C5C)
    val success = Color(0xFF34C77B)
    val textPrimary = Color.White
    val textSecondary = Color(0xFFB4B4C6)
    val textFaint = Color(0x66FFFFFF) // ~40% white
}
