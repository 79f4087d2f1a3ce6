package com.bravirio

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravirio.net.RelayConnectionState
import com.bravirio.room.RoomPhase
import com.bravirio.ui.host.QrCodeScannedAction
import com.bravirio.ui.join.JoinUiState
import com.bravirio.ui.join.JoinViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** MainActivity is the host's phone; a JoinViewModel in the test is a player's. */
@RunWith(AndroidJUnit4::class)
class HostScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val speaker = Speaker()

    private fun text(text: String) = rule.onNodeWithText(text, substring = true).assertIsDisplayed()

    @Test
    fun hostPlaysARoundWithAPlayerEndsTheGameAndPlaysAgain() {
        val host = rule.createRoom("Sam")
        waitFor("the relay") { host.relayState.value == RelayConnectionState.Connected }

        val ann = JoinViewModel()
        ann.join(host.roomCode, "Ann", 1)
        waitFor("Ann's seat") { ann.uiState.value is JoinUiState.Connected && host.roomState.value.players.size == 2 }
        text("Ann")
        rule.onNodeWithText("Start game").performClick()
        text("SCAN THE FIRST CARD")
        text("The camera is needed")
        text("Allow camera")

        rule.runOnUiThread { QrCodeScannedAction(host)("FTL-001") }
        waitFor("the preview") { host.armedWithPreview(speaker) }
        text("NOW PLAYING")
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals("onPause stops the preview", Player.STATE_IDLE, host.preview()?.playbackState)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)

        rule.runOnUiThread { ann.buzz() }
        waitFor("Ann's buzz") { host.roomState.value.phase == RoomPhase.BUZZED }
        text("ANN")
        rule.onNodeWithText("Reveal the song").performClick()
        text("Harder, Better, Faster, Stronger")
        text("Did Ann get it right?")
        rule.onNodeWithText("Right").performClick()
        text("POINT FOR ANN")
        rule.onNodeWithText("End game").performClick()
        text("WINNER")
        val room = host.roomState.value
        assertEquals(RoomPhase.GAME_OVER, room.phase)
        assertEquals("Ann", room.players.first { it.id == room.winnerId }.name)

        rule.onNodeWithText("Play again").performClick()
        text("SCAN THE FIRST CARD")
        assertEquals(listOf(0, 0), host.roomState.value.players.map { it.score })
        assertEquals(listOf("Sam", "Ann"), host.roomState.value.players.map { it.name })
        ann.leave()
    }
}
