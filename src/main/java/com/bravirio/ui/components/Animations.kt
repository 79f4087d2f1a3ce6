/*
 * Provides Compose animation helpers and two canvas effects. rememberLoop and rememberPulse wrap
 * an infinite transition and return its current value. ConfettiOverlay and EqualizerBars read
 * rememberLoop's phase on each frame and compute every shape's position from it, so the confetti
 * list is the only state kept.
 */
package com.bravirio.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import com.bravirio.ui.theme.PLAYER_COLORS
import kotlin.random.Random

/**
 * Returns a value that climbs linearly from 0 to 1 over durationMillis, then jumps back to 0.
 */
@Composable
fun rememberLoop(durationMillis: Int, label: String = "loop"): Float {
    val transition = rememberInfiniteTransition(label = label)
    val value by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing), RepeatMode.Restart),
        label = label
    )
    return value
}

/**
 * RepeatMode.Reverse runs min to max and then back again, so one full cycle takes twice duration.
 */
@Composable
fun rememberPulse(min: Float, max: Float, duration: Int, label: String = "pulse"): Float {
    val transition = rememberInfiniteTransition(label = label)
    val value by transition.animateFloat(
        initialValue = min,
        targetValue = max,
        animationSpec = infiniteRepeatable(tween(duration), RepeatMode.Reverse),
        label = label
    )
    return value
}

private data class Confetto(
    val xFraction: Float,
    val delay: Float,
    val speed: Float,
    val drift: Float,
    val size: Float,
    val color: Color,
    val spin: Float
)

@Composable
fun ConfettiOverlay(modifier: Modifier = Modifier, pieces: Int = 70) {
    val confetti = remember {
        // The fixed seed produces the same pieces on every first composition, and remember keeps
        // the list across recompositions.
        val random = Random(7)
        List(pieces) {
            Confetto(
                xFraction = random.nextFloat(),
                delay = random.nextFloat(),
                speed = 0.7f + random.nextFloat() * 0.6f,
                drift = (random.nextFloat() - 0.5f) * 0.25f,
                size = 8f + random.nextFloat() * 10f,
                color = PLAYER_COLORS[random.nextInt(PLAYER_COLORS.size)],
                spin = (random.nextFloat() - 0.5f) * 720f
            )
        }
    }
    val phase = rememberLoop(4200, label = "confetti")

    Canvas(modifier = modifier) {
        for (confetto in confetti) {
            // Speed and delay offset each piece's cycle: phase 0.5, speed 1.0 and delay 0.8 give
            // 1.3 % 1 = 0.3.
            val progress = ((phase * confetto.speed) + confetto.delay) % 1f
            // Maps progress 0..1 onto -60..height+60, so pieces enter above the canvas and leave
            // below it.
            val fall = (size.height + 120f) * progress - 60f
            // Sine of progress*12 rad gives about two sways per fall, with an amplitude of width
            // times drift (at most an eighth of the width).
            val sway = kotlin.math.sin(progress * 12f) * (size.width * confetto.drift)
            val x = confetto.xFraction * size.width + sway
            val angle = confetto.spin * progress

            rotate(angle, Offset(x, fall)) {
                drawRect(
                    color = confetto.color.copy(alpha = (1f - progress).coerceIn(0f, 1f)),
                    topLeft = Offset(x, fall),
                    size = androidx.compose.ui.geometry.Size(confetto.size, confetto.size * 1.6f)
                )
            }
        }
    }
}

@Composable
fun EqualizerBars(modifier: Modifier = Modifier, color: Color, bars: Int = 5) {
    val phase = rememberLoop(900, label = "equalizer")
    Canvas(modifier = modifier) {
        val barWidth = size.width / bars
        val gap = barWidth * 0.5f
        for (i in 0 until bars) {
            // Each bar is shifted 1.1 rad, and level stays within 0.35..1.0: phase 0, bar 0 gives
            // 0.35 + 0.65*0.5 = 0.675.
            val level = 0.35f + 0.65f * ((kotlin.math.sin(phase * 2f * kotlin.math.PI.toFloat() + i * 1.1f) + 1f) / 2f)
            val barHeight = size.height * level
            // Each bar is half its slot wide, inset a quarter slot, and grows up from the bottom
            // edge.
            drawRoundRect(
                color = color,
                topLeft = Offset(i * barWidth + (barWidth - gap) / 2f, size.height - barHeight),
                size = androidx.compose.ui.geometry.Size(gap, barHeight),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(gap / 2f)
            )
        }
    }
}
