/*
 * A host named Hana opens a room, and a JoinViewModel joins it by room code as Pat. The tests poll
 * the host's lobby and the player's state and connection until they match. seatId waits for the
 * player to be Connected while the host counts two players, Hana plus Pat. The tests then check
 * leaving, and dropping the link in the lobby and after the game starts. The last test leaves
 * while a retry is pending.
 */
package com.bravirio.ui.join

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravirio.client
import com.bravirio.dropConnection
import com.bravirio.net.ClientConnectionState
import com.bravirio.onlineHost
import com.bravirio.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A player's link to the host through the relay stand-in. */
@RunWith(AndroidJUnit4::class)
class JoinViewModelTest {
    private val host = onlineHost("Hana")
    private val player = JoinViewModel()
    private val hostPlayers get() = host.roomState.value.players

    private fun seatId(): String {
        // Two, because the host's own seat is the first entry in the player list.
        waitFor("a seat") { player.uiState.value is JoinUiState.Connected && hostPlayers.size == 2 }
        return (player.uiState.value as JoinUiState.Connected).playerId
    }

    @Test
    fun playerJoinsAndSeesTheRoomThenLeavingFreesTheSeat() {
        // The code is passed lowercased and padded with spaces, and Pat is still seated, so the
        // join accepts that form.
        player.join(" ${host.roomCode.lowercase()} ", "Pat", 3)
        val id = seatId()
        waitFor("the room state") { player.roomState.value?.players?.size == 2 }
        assertEquals(listOf("Hana", "Pat"), player.roomState.value!!.players.map { it.name })
        // The id the player is given is the one the host stores for the second seat.
        assertEquals(id, hostPlayers[1].id)
        assertEquals(3, hostPlayers[1].colorIndex)
        player.leave()
        waitFor("the lobby to drop Pat") { hostPlayers.size == 1 }
        assertEquals(JoinUiState.EnteringDetails, player.uiState.value)
        host.closeRoom()
    }

    /** The player's id once it has dropped and its retry has joined again. */
    private fun rejoinedId(): String {
        // Waiting for Disconnected first keeps the old connection's Connected state from passing
        // the rejoin check.
        waitFor("the drop") { player.client().connection.value is ClientConnectionState.Disconnected }
        waitFor("the rejoin") { player.client().connection.value is ClientConnectionState.Connected && hostPlayers.size == 2 }
        return (player.client().connection.value as ClientConnectionState.Connected).playerId
    }

    @Test
    fun aDroppedPlayerLeavesTheLobbyButKeepsItsSeatOnceTheGameHasStarted() {
        player.join(host.roomCode, "Pat", 1)
        val lobbyId = seatId()
        player.dropConnection()
        waitFor("the lobby to drop Pat") { hostPlayers.size == 1 }
        val newId = rejoinedId()
        // In the lobby a drop removes the seat, so the rejoin gets a fresh id.
        assertNotEquals(lobbyId, newId)

        host.startGame()
        player.dropConnection()
        waitFor("the drop") { player.client().connection.value is ClientConnectionState.Disconnected }
        // Gives the host time to drop Pat if it were going to, before checking both names remain.
        Thread.sleep(300)
        assertEquals(listOf("Hana", "Pat"), hostPlayers.map { it.name })
        // After the game starts, the dropped seat is kept and the rejoin takes back the same id.
        assertEquals(newId, rejoinedId())

        host.closeRoom()
        waitFor("the session end") { player.uiState.value == JoinUiState.SessionEnded }
    }

    @Test
    fun leavingDuringTheRetryPauseCancelsTheRetry() {
        player.join(host.roomCode, "Pat", 1)
        seatId()
        player.dropConnection()
        waitFor("the drop") { player.client().connection.value is ClientConnectionState.Disconnected }
        val looper = shadowOf(Looper.getMainLooper())
        // Robolectric holds main-looper tasks until they are idled, so this runs the player's
        // reaction to the drop.
        looper.idle() // the player sees the drop and starts its retry pause
        player.leave()
        // Thirty steps of 100 ms advance the looper 3 s while sleeping 1.5 s in real time, long
        // enough for a pending retry to have fired.
        repeat(30) { looper.idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        assertEquals(JoinUiState.EnteringDetails, player.uiState.value)
        // The host still has only itself seated, so no retry reconnected after leave.
        assertEquals(1, hostPlayers.size)
        host.closeRoom()
    }
}
