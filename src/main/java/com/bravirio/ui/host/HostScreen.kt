/*
 * Compose UI for the phone that hosts a game. HostScreen collects the room, scan-error and
 * relay-connection flows from HostViewModel. It shows a name-and-colour setup step first, then a
 * top bar above an animated area whose panel depends on whether the game has started and on the
 * room phase. Each panel's callbacks are built from the model by StartGameAction, ScoreAction and
 * similar names, so taps go back to the view model. Its new state then flows in again and
 * recomposes the screen. The lobby shows the join QR code only while the relay is connected, and
 * GameTextField gives every input the same look.
 */
package com.bravirio.ui.host

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirio.R
import com.bravirio.net.PLAY_DOMAIN
import com.bravirio.net.RelayConnectionState
import com.bravirio.room.MAX_PLAYERS
import com.bravirio.room.RoomPhase
import com.bravirio.room.RoomState
import com.bravirio.ui.components.ColorPicker
import com.bravirio.ui.components.PrimaryButton
import com.bravirio.ui.components.ScoreChips
import com.bravirio.ui.components.generateQrBitmap
import com.bravirio.ui.theme.Ink
import com.bravirio.ui.theme.PLAYER_ON_COLORS
import com.bravirio.ui.theme.appBackground
import com.bravirio.ui.theme.playerBrush

/** Phone-as-host: create the room, give it a name, start the game, and drive every phase. */
@Composable
fun HostScreen(model: HostViewModel, onExit: () -> Unit) {
    // collectAsState recomposes the screen on every emission, so each room-state change can swap
    // the phase panel below.
    val room by model.roomState.collectAsState()
    val scanError by model.scanError.collectAsState()
    val relay by model.relayState.collectAsState()
    // The handler is registered before the identity check, so the system back button calls onExit
    // on the setup step as well.
    BackHandler(onBack = onExit)

    // Held with remember, so the flag survives recomposition but resets to false if HostScreen
    // leaves the composition.
    var identified by remember { mutableStateOf(false) }
    if (!identified) {
        // The identity is handed to the model before the flag flips, so the model already has the
        // name and colour when the host UI first composes.
        HostSetupScreen { name, color -> model.setHostIdentity(name, color); identified = true }
        // The early return skips the whole host layout while setup is showing.
        return
    }

    Box(Modifier.fillMaxSize().background(appBackground)) {
        Column(Modifier.fillMaxSize()) {
            // On GAME_OVER the bar and score chips are hidden, so the game-over panel gets the
            // full height.
            if (room.phase != RoomPhase.GAME_OVER) {
                HostTopBar(room, relay, onRetry = model::connectToServer)
                if (room.started) ScoreChips(room.players, highlightId = room.buzzedPlayerId)
            }
            // A null target stands for the lobby before the game starts; afterwards the phase
            // picks the panel. The new panel fades in over 220 ms while growing from 94% scale,
            // and the old one fades out over 160 ms. weight(1f) gives this area all the height
            // left under the bar.
            AnimatedContent(
                targetState = if (room.started) room.phase else null,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                transitionSpec = {
                    (fadeIn(tween(220)) + scaleIn(initialScale = 0.94f))
                        .togetherWith(fadeOut(tween(160)))
                },
                label = "hostPhase",
            ) { phase ->
                when (phase) {
                    // The lobby counts as online only for the Connected state; Connecting, Failed
                    // and Disconnected all show the spinner instead of the QR code.
                    null -> LobbyContent(room, model.joinUrl, relay is RelayConnectionState.Connected, onStart = StartGameAction(model))
                    // The scan panel receives the current round number and the model's latest scan
                    // error.
                    RoomPhase.WAITING -> ScanContent(
                        roundNumber = room.roundNumber,
                        scanError = scanError,
                        onQrCodeDetected = QrCodeScannedAction(model),
                    )
                    RoomPhase.ARMED -> ArmedPanel(
                        onBuzz = HostBuzzAction(model),
                        onGiveUp = GiveUpAction(model),
                    )
                    RoomPhase.BUZZED -> BuzzedPanel(room, onReveal = RevealAction(model))
                    RoomPhase.REVEALED -> RevealedPanel(
                        room,
                        onScore = ScoreAction(model),
                        onNextRound = NextRoundAction(model),
                    )
                    // The summary's next-round callback comes from NextRoundAltAction, which is a
                    // different builder from the one the REVEALED panel uses.
                    RoomPhase.ROUND_SUMMARY -> RoundSummaryPanel(
                        room,
                        onNextRound = NextRoundAltAction(model),
                        onEndGame = EndGameAction(model),
                    )
                    // The game-over panel gets the same onExit as the back handler.
                    RoomPhase.GAME_OVER -> GameOverPanel(room, onPlayAgain = PlayAgainAction(model), onExit = onExit)
                }
            }
        }
    }
}

/** One-screen identity setup: the host gives their name and picks a colour. */
@Composable
private fun HostSetupScreen(onConfirm: (String, Int) -> Unit) {
    var name by remember { mutableStateOf("") }
    // The colour is an index, starting at 0, that is passed to the model as is.
    var color by remember { mutableIntStateOf(0) }
    Column(
        modifier = Modifier.fillMaxSize().background(appBackground).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.host_title), style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Black, letterSpacing = 2.sp, color = Color.White)
        Text(stringResource(R.string.host_sub), style = MaterialTheme.typography.bodyMedium,
            color = Ink.textSecondary, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 10.dp, bottom = 36.dp))
        // Any edit that would make the name longer than 16 characters is dropped whole, not cut.
        // Pasting 20 characters into an empty field leaves it empty.
        GameTextField(
            value = name,
            onValueChange = { if (it.length <= 16) name = it },
            label = stringResource(R.string.ph_name),
        )
        Text(stringResource(R.string.pick_color), style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold, color = Ink.textFaint, modifier = Modifier.padding(top = 28.dp, bottom = 14.dp))
        ColorPicker(color, { color = it })
        // The button is disabled while the name is blank. The name is trimmed before confirming,
        // so "  Ann " becomes "Ann".
        PrimaryButton(
            stringResource(R.string.btn_create),
            onClick = { onConfirm(name.trim().ifBlank { "Host" }, color) },
            enabled = name.isNotBlank(),
            modifier = Modifier.fillMaxWidth().padding(top = 36.dp),
        )
    }
}

/** Shared app text field so every input looks the same. */
@Composable
fun GameTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // The label and placeholder slots get a lambda only when text is given, so null leaves the
    // slot empty. The caller's modifier comes first and fillMaxWidth is always added after it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label?.let { l -> { Text(l) } },
        placeholder = placeholder?.let { p -> { Text(p) } },
        singleLine = true,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(16.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Ink.surfaceRaised,
            unfocusedContainerColor = Ink.surface,
            cursorColor = Ink.accent,
            focusedIndicatorColor = Ink.accent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedLabelColor = Ink.accent,
            unfocusedLabelColor = Ink.textFaint,
        ),
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * Top bar showing the room code, players joined out of MAX_PLAYERS, and a tappable relay-status
 * pill that opens a details row.
 */
@Composable
private fun HostTopBar(room: RoomState, relay: RelayConnectionState, onRetry: () -> Unit) {
    // Whether the details row is open is local to the bar and starts closed.
    var showStatus by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(room.roomCode, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black,
                    letterSpacing = 4.sp, color = Ink.accent)
                // The capacity is the fixed MAX_PLAYERS and does not come from the room state.
                Text("  ${room.players.size}/$MAX_PLAYERS", style = MaterialTheme.typography.labelMedium, color = Ink.textFaint)
            }
            // The clip comes before clickable, so the touch ripple stays inside the rounded pill.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                    .clickable { showStatus = !showStatus }
                    .background(Color.White.copy(alpha = 0.06f))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                // Failed and Disconnected get different dot colours but the same offline text
                // below.
                val dot = when (relay) {
                    is RelayConnectionState.Connected -> Ink.success
                    is RelayConnectionState.Connecting -> Ink.accent
                    is RelayConnectionState.Failed -> Ink.danger
                    RelayConnectionState.Disconnected -> Ink.textFaint
                }
                Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                Text(
                    when (relay) {
                        is RelayConnectionState.Connected -> "  ${stringResource(R.string.st_online)}"
                        is RelayConnectionState.Connecting -> "  ${stringResource(R.string.st_conn)}"
                        is RelayConnectionState.Failed -> "  ${stringResource(R.string.st_offline)}"
                        RelayConnectionState.Disconnected -> "  ${stringResource(R.string.st_offline)}"
                    },
                    style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = Ink.textSecondary,
                )
            }
        }
        // Whenever the relay is not Connected, the open details row includes a retry button that
        // calls the model's connectToServer.
        if (showStatus) {
            Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                // The else branch covers both Connecting and Disconnected, so a disconnected relay
                // also shows the connecting message here.
                Text(
                    when (relay) {
                        is RelayConnectionState.Connected -> stringResource(R.string.relay_live)
                        is RelayConnectionState.Failed -> stringResource(R.string.relay_failed)
                        else -> stringResource(R.string.relay_connecting)
                    },
                    style = MaterialTheme.typography.labelSmall, color = Ink.textFaint,
                )
                if (relay !is RelayConnectionState.Connected) {
                    PrimaryButton(stringResource(R.string.btn_retry), onClick = onRetry,
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
                }
            }
        }
    }
}

/**
 * Lobby shown before the game starts, with the room code, a QR code of joinUrl when online (a
 * spinner otherwise), the joined players and a start button.
 */
@Composable
private fun LobbyContent(room: RoomState, joinUrl: String, online: Boolean, onStart: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            if (online) stringResource(R.string.lobby_scan) else stringResource(R.string.lobby_ready),
            style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Black, letterSpacing = 3.sp,
            color = Ink.textSecondary,
        )
        Text(
            room.roomCode,
            style = MaterialTheme.typography.displaySmall,
            fontWeight = FontWeight.Black, letterSpacing = 10.sp, color = Ink.accent,
        )
        // The 168 dp box is white behind the QR code and surface-coloured behind the spinner.
        Box(Modifier.size(168.dp).clip(RoundedCornerShape(20.dp))
            .background(if (online) Color.White else Ink.surface)
            .padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (online) {
                // Keyed on joinUrl, so the 320-size bitmap is generated once per URL and not on
                // every recomposition.
                val qr = remember(joinUrl) { generateQrBitmap(joinUrl, 320) }
                Image(qr.asImageBitmap(), contentDescription = "QR code to join the game", modifier = Modifier.fillMaxSize())
            } else {
                CircularProgressIndicator(color = Ink.accent)
            }
        }
        // The domain text appears only alongside the QR code.
        if (online) Text(PLAY_DOMAIN, style = MaterialTheme.typography.labelSmall, color = Ink.textFaint)
        PlayerDots(room)
        // Start is enabled whatever the relay state or player count; onStart decides what happens.
        PrimaryButton(stringResource(R.string.btn_start), onClick = onStart, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Row of name pills in each player's colour, padded with dashed-style placeholders up to two
 * entries.
 */
@Composable
private fun PlayerDots(room: RoomState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for (p in room.players) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clip(RoundedCornerShape(999.dp))
                    .background(playerBrush(p.colorIndex))
                    .padding(horizontal = 12.dp, vertical = 7.dp),
            ) { Text(p.name, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, color = PLAYER_ON_COLORS[p.colorIndex]) }
        }
        // Empty slots until the two-player minimum is reached
        repeat((2 - room.players.size).coerceAtLeast(0)) {
            // The placeholder count is 2 minus the players, floored at zero. With 0 players it
            // shows 2, with 1 player 1, and with 3 players none.
            Box(Modifier.clip(RoundedCornerShape(999.dp)).border(1.dp, Ink.textFaint, RoundedCornerShape(999.dp))
                .padding(horizontal = 14.dp, vertical = 7.dp)) {
                Text(stringResource(R.string.waiting_player), style = MaterialTheme.typography.labelMedium, color = Ink.textFaint)
            }
        }
    }
}
