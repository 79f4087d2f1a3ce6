package com.bravirio

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravirio.net.PLAY_DOMAIN
import com.bravirio.net.RelayConnectionState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun modeScreenLeadsToHostAndJoinFormsAndBack() {
        rule.onNodeWithText("GUESS").assertIsDisplayed()
        rule.onNodeWithText("THE SONG").assertIsDisplayed()
        rule.onNodeWithText("Host a game").performClick()
        rule.onNodeWithText("HOST A GAME").assertIsDisplayed()
        back()
        rule.onNodeWithText("Join a game").performClick()
        rule.onNodeWithText("JOIN A GAME").assertIsDisplayed()
        back()
        rule.onNodeWithText("GUESS").assertIsDisplayed()
    }

    @Test
    fun hostSetupTakesATrimmedNameOfAtMostSixteenAndAColour() {
        rule.onNodeWithText("Host a game").performClick()
        rule.onNodeWithText("Create room").assertIsNotEnabled()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("   ")
        rule.onNodeWithText("Create room").assertIsNotEnabled()
        field.performTextInput("Seventeen letters")
        field.performTextInput(" Sam ")
        rule.onAllNodes(isSelectable())[2].performClick()
        rule.onNodeWithText("Create room").assertIsEnabled().performClick()

        val room = rule.hostModel().roomState.value
        assertEquals(listOf("Sam" to 2), room.players.map { it.name to it.colorIndex })
        assertEquals(4, room.roomCode.length)
        rule.onAllNodesWithText(room.roomCode)[0].assertIsDisplayed()
    }

    @Test
    fun lobbyGoesOnlineWithTheJoinQrAndRetriesAfterTheRelayDrops() {
        val host = rule.createRoom("Sam")
        rule.waitUntil(15_000) { host.relayState.value == RelayConnectionState.Connected }
        rule.onNodeWithText("online", substring = true).assertIsDisplayed()
        rule.onNodeWithContentDescription("QR code to join the game").assertIsDisplayed()
        rule.onNodeWithText(PLAY_DOMAIN).assertIsDisplayed()
        assertEquals("https://$PLAY_DOMAIN/room/${host.roomCode}", host.joinUrl)

        stopRelay()
        rule.waitUntil(15_000) { host.relayState.value is RelayConnectionState.Failed }
        rule.onNodeWithText("offline", substring = true).assertIsDisplayed().performClick()
        rule.onNodeWithText("Could not reach the relay", substring = true).assertIsDisplayed()
        rule.waitUntil(30_000) {
            if (host.relayState.value is RelayConnectionState.Failed) rule.onNodeWithText("Retry").performClick()
            Thread.sleep(200)
            host.relayState.value == RelayConnectionState.Connected
        }
        rule.onNodeWithText("online", substring = true).assertIsDisplayed()
        rule.onAllNodesWithText("Retry").assertCountEquals(0)
    }
}
