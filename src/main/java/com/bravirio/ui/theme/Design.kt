package com.bravirio.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Derived tokens built on Ink: the app backdrop, glow brush and player colours.

/** Player accent colours. */
val PLAYER_COLORS: List<Color> = listOf(
    Color(0xFFFF4D6D), // red-pink
    Color(0xFF3D8BFF), // blue
    Color(0xFF2DD4A7), // mint
    Color(0xFFFFC53D), // amber
    Color(0xFFA872FF), // violet
    Color(0xFFFF8A3D), // orange
)

/** Foreground (on-accent) colours for the player accents. */
val PLAYER_ON_COLORS: List<Color> = listOf(
    Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0xFF00201A),
    Color(0xFF1A1500), Color(0xFFFFFFFF), Color(0xFF2B1200),
)

/** Deep (gradient end) colours. Index i pairs with
 *  [PLAYER_COLORS]/[PLAYER_ON_COLORS]. */
val PLAYER_DEEP_COLORS: List<Color> = listOf(
    Color(0xFFC72A4C), Color(0xFF2361C4), Color(0xFF13A07C),
    Color(0xFFD69A18), Color(0xFF7C4BD0), Color(0xFFD1651F),
)

/** Full-bleed dark backdrop for every screen. */
val appBackground: Brush = Brush.verticalGradient(
    colors = listOf(
        Color(0xFF15111F), // top
        Ink.background,    // mid
        Color(0xFF0A0A10), // bottom
    )
)

/** Soft radial glow: a bright [color] core fading to transparent. */
fun glowBrush(color: Color): Brush = Brush.radialGradient(
    colors = listOf(
        color.copy(alpha = 0.55f),
        color.copy(alpha = 0.12f),
        Color.Transparent,
    )
)

/** Gradient for a player: the accent colour at the top, its deep variant at
 *  the bottom. */
fun playerBrush(colorIndex: Int): Brush = Brush.verticalGradient(
    colors = listOf(PLAYER_COLORS[colorIndex], PLAYER_DEEP_COLORS[colorIndex])
)
