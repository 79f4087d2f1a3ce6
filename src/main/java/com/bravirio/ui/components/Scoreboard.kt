/*
 * Renders player scores in three forms: a row of compact chips, an animated ranked list, and a
 * round label. ScoreChips draws each player's name and score in that player's colors and enlarges
 * the highlighted one. StandingsList sorts players by score and takes the leader's score as the
 * bar scale. It then passes each player to StandingRow, which reveals rows staggered by rank and
 * grows a colored bar to that player's share of the top score. Every color lookup indexes
 * PLAYER_COLORS, PLAYER_ON_COLORS or playerBrush by colorIndex, so that index must be in range for
 * those tables.
 */
package com.bravirio.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirio.room.PlayerInfo
import com.bravirio.ui.theme.Ink
import com.bravirio.ui.theme.PLAYER_COLORS
import com.bravirio.ui.theme.PLAYER_ON_COLORS
import com.bravirio.ui.theme.playerBrush

import kotlinx.coroutines.delay

/** Compact name-and-score chips; the highlighted player's chip is enlarged. */
@Composable
fun ScoreChips(players: List<PlayerInfo>, modifier: Modifier = Modifier, highlightId: String? = null) {
    // An empty list renders nothing at all, not even the padded row.
    if (players.isEmpty()) return
    Row(
        modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        players.forEach { p ->
            val focused = p.id == highlightId
            // The focused chip springs to 1.08 scale, and the 0.4 damping lets it overshoot
            // briefly. The scale is applied through font size, so 12 * 1.08 gives 12.96sp rather
            // than a scaled layout.
            val scale by animateFloatAsState(
                if (focused) 1.08f else 1f, spring(dampingRatio = 0.4f), label = "chip",
            )
            Row(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (focused) playerBrush(p.colorIndex) else SolidColor(PLAYER_COLORS[p.colorIndex].copy(alpha = 0.85f)))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${p.name}  ${p.score}",
                    color = PLAYER_ON_COLORS[p.colorIndex],
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    fontSize = (12 * scale).sp,
                )
            }
        }
    }
}

/** Animated leaderboard — bars grow to score, ranks get medal colors. */
@Composable
fun StandingsList(players: List<PlayerInfo>, modifier: Modifier = Modifier, animateEntry: Boolean = true) {
    // sortedByDescending is stable, so players with equal scores keep their input order.
    val sorted = players.sortedByDescending { it.score }
    // The divisor is at least 1, so StandingRow never divides by zero. If every score is 0, top
    // becomes 1 and every bar ratio is 0.
    val top = (sorted.firstOrNull()?.score ?: 0).coerceAtLeast(1)
    LazyColumn(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rank is the list position plus one, so tied scores still get distinct ranks. Ids must be
        // distinct because LazyColumn keys its items by them.
        items(sorted, key = { it.id }) { p ->
            StandingRow(p, rank = sorted.indexOf(p) + 1, top = top, animateEntry = animateEntry)
        }
    }
}

@Composable
private fun StandingRow(p: PlayerInfo, rank: Int, top: Int, animateEntry: Boolean) {
    // With animateEntry false the row starts shown, so the bar animates straight toward its real
    // length.
    var shown by remember { mutableStateOf(!animateEntry) }
    // Keyed on the player id, so this runs once per player row and does not rerun on score
    // changes. Rank 3, for example, waits 270ms before revealing its bar.
    LaunchedEffect(p.id) { delay(90L * rank); shown = true }
    // The bar fraction is score over top, clamped to 0.06..1. A score of 30 against a top of 120
    // gives 0.25, while zero or negative scores keep a 0.06 sliver. Each change tweens over 700ms
    // after a 120ms delay.
    val frac by animateFloatAsState(
        if (shown) (p.score / top.toFloat()).coerceIn(0.06f, 1f) else 0.06f,
        tween(700, delayMillis = 120), label = "bar",
    )
    Row(Modifier.fillMaxWidth().height(58.dp), verticalAlignment = Alignment.CenterVertically) {
        // Rank badge: medal for the top three, number otherwise
        Box(
            Modifier.size(30.dp).clip(CircleShape).background(rankColor(rank)),
            contentAlignment = Alignment.Center,
        ) {
            // Ranks 1 to 3 show a medal in a larger font, and later ranks show their number.
            Text(
                if (rank <= 3) medal(rank) else "$rank",
                color = Color(0xFF1A1500), fontWeight = FontWeight.Black, fontSize = if (rank <= 3) 15.sp else 13.sp,
            )
        }
        Box(
            Modifier
                .padding(start = 10.dp)
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(14.dp))
                .background(Ink.surfaceRaised),
        ) {
            // The filled bar is drawn first, so the name and score Row below is layered on top of
            // it inside the same Box.
            Box(
                Modifier.fillMaxHeight().fillMaxWidth(frac)
                    .clip(RoundedCornerShape(14.dp))
                    .background(playerBrush(p.colorIndex)),
            )
            Row(
                Modifier.fillMaxWidth().fillMaxHeight().padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(p.name, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The gain badge appears only for a positive lastDelta; zero or a negative
                    // delta hides it.
                    AnimatedVisibility(
                        visible = p.lastDelta > 0,
                        enter = scaleIn(spring(dampingRatio = 0.35f)) + fadeIn(),
                    ) {
                        Text(
                            "+${p.lastDelta}",
                            color = Ink.success,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Black,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                    Text("${p.score}", color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/**
 * Any rank other than 1 or 2 yields the third-place medal, so callers only pass ranks up to 3.
 */
private fun medal(rank: Int) = when (rank) { 1 -> "🥇"; 2 -> "🥈"; else -> "🥉" }

/**
 * Ranks 1 to 3 get distinct badge backgrounds, and every lower rank shares one dark color.
 */
private fun rankColor(rank: Int) = when (rank) {
    1 -> Color(0xFFFFD86B)
    2 -> Color(0xFFD6D6E0)
    3 -> Color(0xFFE0A46A)
    else -> Color(0xFF3A3A4A)
}

@Composable
fun RoundPill(roundNumber: Int, modifier: Modifier = Modifier) {
    // The 999dp corner radius exceeds half the pill's height, so both ends stay fully rounded
    // whatever the text size.
    Box(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.07f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            "ROUND $roundNumber",
            color = Ink.accent,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Black,
        )
    }
}
