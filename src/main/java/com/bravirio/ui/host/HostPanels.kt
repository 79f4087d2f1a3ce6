/*
 * Host-side screens for the phases of a round-based song game. Each composable draws one phase
 * from a RoomState snapshot or a few plain values. Panels that need a player find the buzzed
 * player or the winner by matching ids against roomState.players. Every host decision goes back to
 * the caller through lambda callbacks, and no panel changes room state itself. Local state here is
 * only animation: pulses and spring pops that run while a panel is shown. Which panel appears, and
 * what each callback does, is decided by the caller.
 */
package com.bravirio.ui.host

import androidx.compose.animation.core.spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirio.R
import com.bravirio.room.RoomState
import com.bravirio.ui.components.BigActionSurface
import com.bravirio.ui.components.ConfettiOverlay
import com.bravirio.ui.components.EqualizerBars
import com.bravirio.ui.components.PrimaryButton
import com.bravirio.ui.components.RoundPill
import com.bravirio.ui.components.SecondaryButton
import com.bravirio.ui.components.StandingsList
import com.bravirio.ui.components.rememberPulse
import com.bravirio.ui.scan.CameraPermissionScanner
import com.bravirio.ui.theme.Ink
import com.bravirio.ui.theme.PLAYER_COLORS
import com.bravirio.ui.theme.PLAYER_ON_COLORS
import com.bravirio.ui.theme.glowBrush
import com.bravirio.ui.theme.playerBrush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.Brush

/** Scanner shown at the start of each round. */
@Composable
fun ScanContent(roundNumber: Int, scanError: String?, onQrCodeDetected: (String) -> Unit) {
    // The pulse value feeds .scale() on the camera frame below, so the whole bordered frame,
    // scanner included, grows and shrinks slightly around its normal size.
    val framePulse = rememberPulse(0.98f, 1.02f, 1600, "scanFrame")

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A roundNumber of exactly 0 picks the scan_first prompt. Any other value picks scan_next,
        // so round 0 shows the first-scan wording and round 1 or later shows the next-scan
        // wording.
        Text(
            stringResource(
                if (roundNumber == 0) R.string.scan_first else R.string.scan_next
            ),
            color = Ink.accent,
            fontWeight = FontWeight.Black,
            letterSpacing = 3.sp,
            style = MaterialTheme.typography.labelLarge
        )
        Text(
            stringResource(R.string.scan_point),
            color = Ink.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )

        // Modifier order matters here. Scale is applied first, so the border pulses with the
        // frame. The clip and border share the 28dp shape. The 4dp padding then insets the
        // scanner, whose own 24dp clip (28 minus 4) keeps its corners parallel to the border.
        Box(
            modifier = Modifier
                .scale(framePulse)
                .size(250.dp)
                .clip(RoundedCornerShape(28.dp))
                .border(3.dp, Ink.accent, RoundedCornerShape(28.dp))
                .padding(4.dp)
        ) {
            // Every decoded QR string is passed unchanged to onQrCodeDetected. Checking it happens
            // elsewhere, and a failure comes back through the scanError parameter shown below.
            CameraPermissionScanner(
                onQrCodeDetected = onQrCodeDetected,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp))
            )
        }

        // Inline error for a failed scan.
        scanError?.let { error ->
            Text(
                error,
                color = Ink.danger,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Waiting screen for the buzz. The large tap surface calls onBuzz and the secondary button calls
 * onGiveUp. Neither callback takes arguments, so the caller decides who buzzed or what giving up
 * means.
 */
@Composable
fun ArmedPanel(onBuzz: () -> Unit, onGiveUp: () -> Unit) {
    // This pulse scales the big tap surface further down. It is set up once per composition and
    // runs for as long as the panel is shown.
    val pulse = rememberPulse(0.96f, 1.04f, 700, "buzzPulse")
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        EqualizerBars(modifier = Modifier.height(40.dp).fillMaxWidth(0.4f), color = Ink.accent, 7)
        Text(
            stringResource(R.string.armed_title),
            color = Color.White,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 18.dp, bottom = 6.dp)
        )
        Text(
            stringResource(R.string.armed_sub),
            color = Ink.textFaint,
            modifier = Modifier.padding(bottom = 28.dp),
            style = MaterialTheme.typography.bodySmall
        )

        // Large pulsing buzz button.
        BigActionSurface(
            modifier = Modifier.fillMaxWidth(0.86f).aspectRatio(1f).scale(pulse),
            brush = Brush.verticalGradient(listOf(Color(0xFFFFD86B), Ink.accent)),
            onClick = onBuzz
        ) {
            Text(stringResource(R.string.btn_tap))
        }

        SecondaryButton(
            stringResource(R.string.btn_nobody),
            onGiveUp,
            color = Ink.textSecondary,
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp)
        )
    }
}

/**
 * Shows who buzzed in, coloured with that player's colour, and offers a single reveal action
 * through onReveal.
 */
@Composable
fun BuzzedPanel(roomState: RoomState, onReveal: () -> Unit) {
    // This is null when buzzedPlayerId is null or matches no player. The panel then falls back to
    // colour index 0 and the generic play_someone label instead of a name.
    val buzzed = roomState.players.firstOrNull { it.id == roomState.buzzedPlayerId }
    // The same index selects both the background brush and the PLAYER_ON_COLORS text colour, so
    // the text colour always pairs with the background colour.
    val playerColor = buzzed?.colorIndex ?: 0

    // The buzzed-in name pops in with a spring.
    val entered = remember { mutableStateOf(false) }
    // On the first frame entered is false, so the name is drawn at scale 0.6. This effect then
    // sets it to true, and the spring animates the scale to 1. A damping ratio of 0.4 is below 1,
    // so the name overshoots and settles, giving the pop.
    LaunchedEffect(roomState.buzzedPlayerId) { entered.value = true }
    val pop by animateFloatAsState(
        targetValue = if (entered.value) 1f else 0.6f,
        animationSpec = spring(dampingRatio = 0.4f, stiffness = 320f),
        label = "buzzedIn"
    )

    Box(modifier = Modifier.fillMaxSize().background(playerBrush(playerColor))) {
        // The 420dp white glow is declared before the Column, so it is drawn underneath the text,
        // centred on the player-coloured background.
        Box(modifier = Modifier.align(Alignment.Center).size(420.dp).background(glowBrush(Color.White)))
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                stringResource(R.string.buzzed_kicker),
                color = PLAYER_ON_COLORS[playerColor].copy(alpha = 0.7f),
                fontWeight = FontWeight.Black,
                letterSpacing = 4.sp,
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                buzzed?.name?.uppercase() ?: stringResource(R.string.play_someone),
                style = MaterialTheme.typography.displayMedium,
                color = PLAYER_ON_COLORS[playerColor],
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                modifier = Modifier.scale(pop).padding(vertical = 12.dp)
            )
            Text(
                stringResource(R.string.buzzed_say),
                color = PLAYER_ON_COLORS[playerColor].copy(alpha = 0.75f),
                modifier = Modifier.padding(bottom = 44.dp),
                style = MaterialTheme.typography.bodyMedium
            )
            PrimaryButton(
                stringResource(R.string.btn_reveal),
                onReveal,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Shows the revealed song. If someone buzzed, the host marks the answer with onScore(true) or
 * onScore(false). If no one buzzed, the only action is onNextRound.
 */
@Composable
fun RevealedPanel(
    roomState: RoomState,
    onScore: (correct: Boolean) -> Unit,
    onNextRound: () -> Unit
) {
    // Same id lookup as BuzzedPanel. A null result here chooses the no-score branch further down.
    val buzzed = roomState.players.firstOrNull { it.id == roomState.buzzedPlayerId }
    val song = roomState.revealedSong
    val pop = remember { mutableStateOf(false) }
    // The Unit key makes this run once each time the panel enters composition. The song card
    // therefore springs from 0.7 to 1 on every reveal, not on later recompositions.
    LaunchedEffect(Unit) { pop.value = true }
    val scale by animateFloatAsState(
        if (pop.value) 1f else 0.7f,
        spring(dampingRatio = 0.45f, stiffness = 260f), label = "revealScale"
    )

    Column(
        modifier = Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.rev_kicker),
            color = Ink.accent,
            fontWeight = FontWeight.Black,
            letterSpacing = 3.sp,
            style = MaterialTheme.typography.labelLarge
        )

        Column(
            modifier = Modifier.scale(scale).padding(vertical = 22.dp).fillMaxWidth()
                .clip(RoundedCornerShape(24.dp)).background(Ink.surface).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A missing revealedSong leaves both the title and artist lines as empty text rather
            // than hiding the card.
            Text(
                song?.title ?: "",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center
            )
            Text(
                song?.artist ?: "",
                color = Ink.textSecondary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center
            )
        }

        // Scoring buttons appear only when a buzzed player was found. Otherwise onScore can't be
        // reached from this panel.
        if (buzzed == null) {
            // No one buzzed — nothing to score, just move on.
            Text(
                stringResource(R.string.rev_nobody),
                color = Ink.textSecondary,
                modifier = Modifier.padding(top = 12.dp, bottom = 18.dp),
                style = MaterialTheme.typography.titleMedium
            )
            PrimaryButton(
                stringResource(R.string.btn_next),
                onNextRound,
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            Text(
                stringResource(R.string.rev_did, buzzed.name),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 12.dp, bottom = 18.dp),
                style = MaterialTheme.typography.titleMedium
            )
            // Both buttons take weight(1f), so they split the row width equally after the 12dp
            // gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                SecondaryButton(
                    stringResource(R.string.btn_nope),
                    onClick = { onScore(false) },
                    modifier = Modifier.weight(1f),
                    color = Ink.danger
                )
                PrimaryButton(
                    stringResource(R.string.btn_correct),
                    onClick = { onScore(true) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Summary after a round: the result line, the song, the round pill, the standings, then buttons to
 * continue or end the game.
 */
@Composable
fun RoundSummaryPanel(
    roomState: RoomState,
    onNextRound: () -> Unit,
    onEndGame: () -> Unit
) {
    val buzzed = roomState.players.firstOrNull { it.id == roomState.buzzedPlayerId }
    // lastRoundCorrect is nullable. Comparing it with true treats both null and false as no point,
    // so only an explicit true shows the success line.
    val correct = roomState.lastRoundCorrect == true
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // If the round counts as correct but the buzzed player can't be found, an empty name goes
        // into sum_point_for rather than a fallback label.
        Text(
            if (correct) stringResource(R.string.sum_point_for, buzzed?.name?.uppercase() ?: "") else stringResource(R.string.sum_no_point),
            color = if (correct) Ink.success else Ink.danger,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 18.dp),
            textAlign = TextAlign.Center
        )
        // The song line is left out entirely when revealedSong is null. The title and artist are
        // joined with an em dash.
        roomState.revealedSong?.let {
            Text(
                "${it.title} — ${it.artist}",
                color = Ink.textFaint,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
        RoundPill(roomState.roundNumber, modifier = Modifier.padding(top = 14.dp, bottom = 20.dp))

        // weight(1f) gives the standings all the height left in the Column, which pushes the two
        // buttons to the bottom. A long list uses that space without moving the buttons.
        StandingsList(
            players = roomState.players,
            modifier = Modifier.weight(1f).fillMaxWidth()
        )

        PrimaryButton(
            stringResource(R.string.btn_next),
            onNextRound,
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp)
        )
        SecondaryButton(
            stringResource(R.string.btn_finish),
            onEndGame,
            color = Ink.textSecondary,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
        )
    }
}

/**
 * End-of-game screen that highlights the winner and lists the final standings. onPlayAgain and
 * onExit are passed straight to the two buttons.
 */
@Composable
fun GameOverPanel(roomState: RoomState, onPlayAgain: () -> Unit, onExit: () -> Unit) {
    // This is null when winnerId is null or matches no player. The name then falls back to
    // over_nobody, and the colour falls back to index 3 of PLAYER_COLORS.
    val winner = roomState.players.firstOrNull { it.id == roomState.winnerId }
    val winnerColor = winner?.colorIndex ?: 3
    // This pulse scales the crown emoji below, so it keeps gently growing and shrinking while the
    // screen is shown.
    val crown = rememberPulse(0.92f, 1.08f, 1100, "crown")

    Box(modifier = Modifier.fillMaxSize()) {
        // This glow is tinted with the winner's colour and anchored to the top centre. It comes
        // first in the Box, so it sits behind the text column.
        Box(
            modifier = Modifier.align(Alignment.TopCenter).size(460.dp)
                .background(glowBrush(PLAYER_COLORS[winnerColor]))
        )
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The scale comes before the padding in this chain, so the top padding is scaled along
            // with the crown glyph.
            Text("👑", style = MaterialTheme.typography.displayMedium,
                modifier = Modifier.scale(crown).padding(top = 22.dp))
            Text(
                "WINNER",
                color = Ink.textSecondary,
                fontWeight = FontWeight.Black,
                letterSpacing = 6.sp,
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                winner?.name?.uppercase() ?: stringResource(R.string.over_nobody),
                style = MaterialTheme.typography.displaySmall,
                color = PLAYER_COLORS[winnerColor],
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp, bottom = 20.dp)
            )

            StandingsList(
                players = roomState.players,
                modifier = Modifier.weight(1f).fillMaxWidth()
            )

            PrimaryButton(
                stringResource(R.string.btn_again),
                onPlayAgain,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
            )
            SecondaryButton(
                stringResource(R.string.btn_end),
                onExit,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
            )
        }
        // The confetti is the last child of the Box, so it is drawn above both the glow and the
        // column and fills the whole screen.
        ConfettiOverlay(modifier = Modifier.fillMaxSize())
    }
}
