package com.bravirio

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravirio.room.RoomPhase
import com.bravirio.ui.join.JoinUiState
import com.bravirio.ui.join.JoinViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** MainActivity is a player's phone; a HostViewModel in the test is the host's. */
@RunWith(AndroidJUnit4::class)
class PlayerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun show(text: String) = waitFor(text) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun joinForm(code: String, name: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(code)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(name)
        rule.onNodeWithText("Join").performClick()
    }

    @Test
    fun playerJoinsBuzzesScoresWinsAndSeesTheSessionEnd() {
        val host = onlineHost()
        rule.onNodeWithText("Join a game").performClick()
        joinForm(host.roomCode.lowercase(), "Pat")
        show("YOU'RE IN!")
        assertEquals(listOf("Hana", "Pat"), host.roomState.value.players.map { it.name })

        host.startGame()
        show("GET READY")
        host.onQrCodeScanned("FTL-002")
        show("TAP!")
        rule.onNodeWithText("TAP!").performClick()
        waitFor("the buzz") { host.roomState.value.phase == RoomPhase.BUZZED }
        show("YOU WERE FIRST!")
        host.onReveal()
        show("Lose Yourself")
        host.onScore(true)
        show("YOU SCORED!")
        host.onEndGame()
        show("YOU WIN!")
        host.closeRoom()
        show("SESSION ENDED")
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("GUESS").assertIsDisplayed()
    }

    @Test
    fun aFullRoomRefusesOnTheFormAndBackLeavesTheRoom() {
        val host = onlineHost()
        val others = List(5) { JoinViewModel().apply { join(host.roomCode, "P$it", it) } }
        waitFor("five players") { others.all { it.uiState.value is JoinUiState.Connected } }
        rule.onNodeWithText("Join a game").performClick()
        joinForm(host.roomCode, "Late")
        show("Room is full")

        others[0].leave()
        waitFor("a free seat") { host.roomState.value.players.size == 5 }
        joinForm(host.roomCode, "Late")
        show("YOU'RE IN!")
        assertEquals(6, host.roomState.value.players.size)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("GUESS").assertIsDisplayed()
        waitFor("Late's seat to free") { host.roomState.value.players.none { it.name == "Late" } }
        others.forEach { it.leave() }
        host.closeRoom()
    }
}
