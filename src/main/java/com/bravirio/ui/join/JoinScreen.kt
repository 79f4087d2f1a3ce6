/*
 * Drives the player side of a room from the join view model by collecting two flows: the join UI
 * state, which picks the full-screen composable, and the shared room snapshot, which feeds the
 * live view. Before a connection it shows a form whose code, name and colour choice go to join, a
 * spinner while discovering, or an end screen. Once connected it waits for the first room
 * snapshot, then swaps one stage per room phase under a row of score chips. Leaving, by system
 * back or the end screen's button, calls leave before the exit callback.
 */
package com.bravirio.ui.join

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirio.R
import com.bravirio.room.RoomPhase
import com.bravirio.room.RoomState
import com.bravirio.ui.components.BigActionSurface
import com.bravirio.ui.components.ColorPicker
import com.bravirio.ui.components.PrimaryButton
import com.bravirio.ui.components.ScoreChips
import com.bravirio.ui.components.StandingsList
import com.bravirio.ui.components.ConfettiOverlay
import com.bravirio.ui.components.rememberPulse
import com.bravirio.ui.host.GameTextField
import com.bravirio.ui.theme.Ink
import com.bravirio.ui.theme.PLAYER_COLORS
import com.bravirio.ui.theme.PLAYER_ON_COLORS
import com.bravirio.ui.theme.appBackground
import com.bravirio.ui.theme.glowBrush
import com.bravirio.ui.theme.playerBrush

/**
 * Player-join screen: discover → enter details → join → live player view.
 */
@Composable
fun JoinScreen(
    viewModel: JoinViewModel,
    onExit: () -> Unit,
) {
    // uiState alone decides which screen is shown; roomState is read only in the Connected branch,
    // where it can still be null.
    val uiState by viewModel.uiState.collectAsState()
    val roomState by viewModel.roomState.collectAsState()

    // System back leaves the room and exits the screen.
    BackHandler {
        // leave runs before onExit, the same order used by the session-ended button further down.
        viewModel.leave()
        onExit()
    }

    // Binding uiState to a local val lets the Failed and Connected branches smart-cast and read
    // reason and playerId, which a delegated property would not allow.
    when (val state = uiState) {
        is JoinUiState.EnteringDetails -> JoinForm(viewModel::join, error = null)
        JoinUiState.Discovering -> LoadingContent(stringResource(R.string.st_connecting))
        is JoinUiState.Failed -> JoinForm(viewModel::join, error = state.reason)
        JoinUiState.SessionEnded -> SessionEndedContent {
            viewModel.leave()
            onExit()
        }
        is JoinUiState.Connected -> {
            // Connected can be reached before any room snapshot has been emitted, so the
            // connecting spinner stays up until roomState is non-null.
            val room = roomState
            if (room == null)
                LoadingContent(stringResource(R.string.st_connecting))
            else
                PlayerView(
                    myPlayerId = state.playerId,
                    state = room,
                    onBuzz = viewModel::buzz,
                )
        }
    }
}

// ---- Join form ---------------------------------------------------------------

@Composable
private fun JoinForm(onJoin: (code: String, name: String, colorIndex: Int) -> Unit, error: String?) {
    // Field values are remembered locally and handed to onJoin only when the button is pressed;
    // nothing is trimmed, so spaces typed around the code or name reach join unchanged.
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var colorIndex by remember { mutableIntStateOf(0) }
    // isNotBlank treats whitespace-only input as empty, so a name of three spaces keeps the button
    // disabled.
    val canJoin = code.isNotBlank() && name.isNotBlank()

    Column(
        Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.join_title),
            style = MaterialTheme.typography.headlineMedium,
            color = Color.White,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
        )
        Text(
            stringResource(R.string.join_sub),
            style = MaterialTheme.typography.bodyMedium,
            color = Ink.textSecondary,
            modifier = Modifier.padding(top = 8.dp, bottom = 28.dp),
        )
        // Any edit that would make the text longer than 4 characters is dropped whole rather than
        // cut: typing "abcd" stores "ABCD", a fifth keystroke is ignored, and pasting "abcdef"
        // into an empty field leaves it empty.
        GameTextField(
            value = code, onValueChange = { if (it.length <= 4) code = it.uppercase() },
            placeholder = stringResource(R.string.ph_code),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        )
        // Same rule with a 16-character limit, without case change, so a 17-character paste is
        // rejected entirely.
        GameTextField(
            value = name, onValueChange = { if (it.length <= 16) name = it },
            placeholder = stringResource(R.string.ph_name), modifier = Modifier.padding(top = 12.dp),
        )
        Text(
            stringResource(R.string.pick_color),
            style = MaterialTheme.typography.labelMedium,
            color = Ink.textFaint,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 24.dp, bottom = 14.dp),
        )
        // colorIndex starts at 0, so the first swatch is the one sent if the player never touches
        // the picker.
        ColorPicker(selectedIndex = colorIndex, onSelect = { colorIndex = it })

        // error is null for EnteringDetails, so the message row is not composed at all there.
        error?.let {
            Text(
                it, style = MaterialTheme.typography.bodySmall,
                color = Ink.danger, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
        // The lambda reads code, name and colorIndex at click time, so the values sent are
        // whatever the fields hold when the button is tapped.
        PrimaryButton(
            text = stringResource(R.string.btn_join_go),
            onClick = { onJoin(code, name, colorIndex) },
            enabled = canJoin,
            modifier = Modifier.fillMaxWidth().padding(top = 22.dp),
        )
    }
}

/**
 * Only shows the message and one button; the onExit passed by the caller is what leaves the room
 * as well as exiting.
 */
@Composable
private fun SessionEndedContent(onExit: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(appBackground).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.ended_title),
            style = MaterialTheme.typography.headlineMedium,
            color = Color.White, fontWeight = FontWeight.Black, letterSpacing = 3.sp,
        )
        Text(
            stringResource(R.string.ended_sub),
            style = MaterialTheme.typography.bodyMedium,
            color = Ink.textSecondary, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 10.dp, bottom = 32.dp),
        )
        PrimaryButton(stringResource(R.string.btn_back), onClick = onExit, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Shared by the Discovering state and the connected-but-no-snapshot case; only the message text
 * differs per caller.
 */
@Composable
private fun LoadingContent(message: String) {
    Column(
        Modifier.fillMaxSize().background(appBackground),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Ink.accent)
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = Ink.textSecondary,
            modifier = Modifier.padding(top = 18.dp),
        )
    }
}

// ---- Player view -------------------------------------------------------------

@Composable
private fun PlayerView(myPlayerId: String, state: RoomState, onBuzz: () -> Unit) {
    // The player's own entry is found by id; if it is missing from the list, colour index 0 is
    // used for every stage below.
    val me = state.players.firstOrNull { it.id == myPlayerId }
    val myColorIndex = me?.colorIndex ?: 0

    Column(
        Modifier.fillMaxSize().background(appBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The chip whose id matches buzzedPlayerId is highlighted; when that id matches no player,
        // nothing matches.
        ScoreChips(
            players = state.players,
            highlightId = state.buzzedPlayerId,
        )
        // The transition runs only when phase changes: other snapshot changes recompose the
        // current stage in place. The incoming stage fades in over 200 ms while growing from 94%
        // size, and the outgoing one fades out in 140 ms. weight(1f) gives the stage all height
        // left below the chips.
        AnimatedContent(
            targetState = state.phase,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            transitionSpec = {
                (fadeIn(tween(200)) + scaleIn(initialScale = 0.94f))
                    .togetherWith(fadeOut(tween(140)))
            },
            label = "playerPhase",
        ) { phase ->
            when (phase) {
                // WAITING covers both before and after the game starts; started picks which pair
                // of strings is shown.
                RoomPhase.WAITING -> WaitingStage(started = state.started, myColor = myColorIndex)
                RoomPhase.ARMED -> BuzzStage(myColor = myColorIndex, onBuzz = onBuzz)
                RoomPhase.BUZZED -> BuzzedStage(state, myPlayerId)
                RoomPhase.REVEALED -> RevealStage(state)
                RoomPhase.ROUND_SUMMARY -> SummaryStage(state, myPlayerId)
                RoomPhase.GAME_OVER -> WinnerStage(state, myPlayerId)
            }
        }
    }
}

@Composable
private fun WaitingStage(started: Boolean, myColor: Int) {
    // The value returned by rememberPulse, given these bounds and duration, is applied as the
    // scale of the colour disc.
    val scale = rememberPulse(min = 0.9f, max = 1.1f, duration = 1800, label = "waitPulse")
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 999 dp corner radius is larger than half of the 90 dp side, so the clip clamps it and
        // the disc becomes a full circle.
        Box(
            Modifier
                .scale(scale)
                .size(90.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(playerBrush(myColor)),
        )
        Text(
            stringResource(if (started) R.string.play_get_ready else R.string.play_youre_in),
            style = MaterialTheme.typography.headlineSmall,
            color = Color.White, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(top = 26.dp),
        )
        Text(
            stringResource(if (started) R.string.play_wait_song else R.string.play_wait_start),
            style = MaterialTheme.typography.bodyMedium,
            color = Ink.textSecondary, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

@Composable
private fun BuzzStage(myColor: Int, onBuzz: () -> Unit) {
    // Read during composition because CompositionLocals cannot be read inside the click lambda.
    val haptic = LocalHapticFeedback.current
    val scale = rememberPulse(min = 0.97f, max = 1.03f, duration = 620, label = "buzzPulse")
    Box(
        Modifier.fillMaxSize().padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The surface fills the padded box and is scaled by the pulse value; every tap gives
        // haptic feedback first and then calls onBuzz.
        BigActionSurface(
            modifier = Modifier.fillMaxSize().scale(scale),
            brush = playerBrush(myColor),
            onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onBuzz()
            },
        ) {
            // PLAYER_ON_COLORS is indexed with the same colour index as the brush behind it,
            // keeping the label paired with the player's colour.
            Text(
                "TAP!",
                style = MaterialTheme.typography.displayLarge,
                fontWeight = FontWeight.Black,
                color = PLAYER_ON_COLORS[myColor],
            )
        }
    }
}

@Composable
private fun BuzzedStage(state: RoomState, myPlayerId: String) {
    // buzzer is null when buzzedPlayerId is null or matches no player, which drives both the
    // colour fallback of 0 and the play_someone name.
    val buzzer = state.players.firstOrNull { it.id == state.buzzedPlayerId }
    val iBuzzed = state.buzzedPlayerId == myPlayerId
    val buzzerColor = buzzer?.colorIndex ?: 0
    // shown starts false and is set true by the effect after the first frame, so pop springs from
    // 0.7 to 1; a damping ratio of 0.4 makes it overshoot past 1 before settling. The effect
    // reruns when buzzedPlayerId changes, but shown is already true then, so another pop happens
    // only after this stage leaves composition and comes back.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(state.buzzedPlayerId) { shown = true }
    val pop by animateFloatAsState(
        targetValue = if (shown) 1f else 0.7f,
        animationSpec = spring(
            dampingRatio = 0.4f,
            stiffness = 300f,
        ),
        label = "buzzedStage",
    )

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Composed first in the Box, so the 360 dp glow in the buzzer's colour sits behind the
        // centred text.
        Box(
            Modifier
                .size(360.dp)
                .background(glowBrush(PLAYER_COLORS[buzzerColor])),
        )
        Column(
            Modifier.padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The local player gets play_you_first; anyone else sees play_got_in with the buzzer's
            // name in upper case, or play_someone when no player matches.
            Text(
                if (iBuzzed) stringResource(R.string.play_you_first)
                else stringResource(R.string.play_got_in, buzzer?.name?.uppercase() ?: stringResource(R.string.play_someone)),
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                modifier = Modifier.scale(pop),
            )
            Text(
                stringResource(if (iBuzzed) R.string.buzzed_say else R.string.play_lets_hear),
                style = MaterialTheme.typography.bodyMedium,
                color = Ink.textSecondary,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

@Composable
private fun RevealStage(state: RoomState) {
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.rev_kicker),
            style = MaterialTheme.typography.labelLarge,
            color = Ink.accent, fontWeight = FontWeight.Black, letterSpacing = 3.sp,
        )
        // With no revealed song both lines render as empty strings, so the kicker still shows with
        // blank text under it.
        Text(
            state.revealedSong?.title ?: "",
            style = MaterialTheme.typography.headlineMedium,
            color = Color.White, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 16.dp),
        )
        Text(
            state.revealedSong?.artist ?: "",
            style = MaterialTheme.typography.titleMedium,
            color = Ink.textSecondary, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

@Composable
private fun SummaryStage(state: RoomState, myPlayerId: String) {
    val buzzer = state.players.firstOrNull { it.id == state.buzzedPlayerId }
    // lastRoundCorrect is compared with true, so a null value counts as incorrect and shows NO
    // POINT.
    val correct = state.lastRoundCorrect == true
    val iBuzzed = state.buzzedPlayerId == myPlayerId
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Example: a correct round buzzed by player "ana" shows "YOU SCORED!" in green on ana's
        // device and "POINT FOR ANA" on others; if the buzzer id matches no player, it shows
        // "POINT FOR THEM".
        Text(
            when {
                correct && iBuzzed -> "YOU SCORED!"
                correct -> "POINT FOR " + (buzzer?.name?.uppercase() ?: "THEM")
                else -> "NO POINT"
            },
            style = MaterialTheme.typography.titleLarge,
            color = if (correct) Ink.success else Ink.danger,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        // weight(1f) lets the standings take the height between the headline and the footer line.
        StandingsList(
            players = state.players,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
        Text(
            stringResource(R.string.play_wait_next),
            style = MaterialTheme.typography.bodySmall,
            color = Ink.textFaint, textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 14.dp),
        )
    }
}

@Composable
private fun WinnerStage(state: RoomState, myPlayerId: String) {
    // With no matching winnerId, champ is null and colour index 3 is used for both the glow and
    // the headline, while the name falls back to over_nobody.
    val champ = state.players.firstOrNull { it.id == state.winnerId }
    val iWon = state.winnerId == myPlayerId
    val champColor = champ?.colorIndex ?: 3
    val scale = rememberPulse(min = 0.92f, max = 1.08f, duration = 1100, label = "crownPlayer")

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn before the column, so the 420 dp glow stays behind the crown, headline and
        // standings, aligned to the top centre.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .size(420.dp)
                .background(glowBrush(PLAYER_COLORS[champColor])),
        )
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("👑", style = MaterialTheme.typography.displayMedium, modifier = Modifier.scale(scale).padding(top = 20.dp))
            Text(
                if (iWon) stringResource(R.string.over_you_win)
                else stringResource(R.string.over_wins, champ?.name?.uppercase() ?: stringResource(R.string.over_nobody)),
                style = MaterialTheme.typography.displaySmall,
                color = PLAYER_COLORS[champColor], fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp, bottom = 22.dp),
            )
            StandingsList(
                players = state.players,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        }
        // Composed last, so it draws over all other content, and only on the winning player's
        // device.
        if (iWon) ConfettiOverlay(modifier = Modifier.fillMaxSize())
    }
}
