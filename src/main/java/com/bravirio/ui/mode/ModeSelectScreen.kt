/*
 * Draws the start screen where the player picks between hosting and joining a game. A full-screen
 * box layers a decorative glow behind a centered column that holds an equalizer animation, a
 * two-line title, a subtitle and two buttons. The screen keeps no state of its own: the two
 * buttons hand their clicks straight to the onHost and onJoin callbacks.
 */
package com.bravirio.ui.mode

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirio.R
import com.bravirio.ui.components.EqualizerBars
import com.bravirio.ui.components.PrimaryButton
import com.bravirio.ui.components.SecondaryButton
import com.bravirio.ui.components.rememberPulse
import com.bravirio.ui.theme.Ink
import com.bravirio.ui.theme.appBackground
import com.bravirio.ui.theme.glowBrush

@Composable
fun ModeSelectScreen(onHost: () -> Unit, onJoin: () -> Unit) {
    // The Float from rememberPulse goes to Modifier.scale on the glow box, so it sets how large
    // the glow draws. Scaling happens at draw time and does not change the box's layout size.
    val glow = rememberPulse(0.92f, 1.12f, 3200, "titleGlow")
    // Box draws its children in order, so the glow, declared first, sits underneath the column.
    Box(
        Modifier
            .fillMaxSize()
            .background(appBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // ambient glow behind the title
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = 60.dp)
                .size(340.dp)
                .scale(glow)
                .background(brush = glowBrush(Ink.accent)),
        )

        // The column fills the whole screen by itself, not the glow's area, so the content stays
        // centered whatever the glow does.
        Column(
            Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The bars take 42% of the column's width after its 28dp padding.
            EqualizerBars(Modifier.height(44.dp).fillMaxWidth(0.42f), Ink.accent, bars = 7)

            Text(
                "GUESS",
                color = Color.White,
                style = MaterialTheme.typography.displayLarge,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(top = 20.dp),
            )
            // The title is split into two Texts so the second line can have its own size, accent
            // color and wider letter spacing.
            Text(
                "THE SONG",
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Black,
                color = Ink.accent,
                letterSpacing = 6.sp,
            )
            // The 48dp bottom padding is the gap between the subtitle and the buttons.
            Text(
                stringResource(R.string.mode_sub),
                style = MaterialTheme.typography.bodyMedium,
                color = Ink.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 20.dp, bottom = 48.dp),
            )

            PrimaryButton(
                stringResource(R.string.btn_host),
                onClick = onHost,
                modifier = Modifier.fillMaxWidth(),
            )
            // The 14dp top padding spaces this button below the host button.
            SecondaryButton(
                stringResource(R.string.btn_join),
                onClick = onJoin,
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            )
        }
    }
}
