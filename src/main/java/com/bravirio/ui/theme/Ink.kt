package com.bravirio.ui.theme

import androidx.compose.ui.graphics.Color

// The Ink palette: base colours shared by the app's screens.
object Ink {
    val Background = Color(0xFF0B0B12)
    val Surface = Color(0xFF16161F)
    val SurfaceRaised = Color(0xFF20202C)
    /**
     * Accent and OnAccent match PLAYER_COLORS[3] and PLAYER_ON_COLORS[3]; change them together to
     * keep the pair aligned.
     */
    val Accent = Color(0xFFFFC53D)
    val OnAccent = Color(0xFF1A1500)
    val Danger = Color(0xFFFF5C5C)
    val Success = Color(0xFF34C77B)
    val TextPrimary = Color.White
    val TextSecondary = Color(0xFFB4B4C6)
    val TextFaint = Color(0x66FFFFFF) // ~40% white
}
