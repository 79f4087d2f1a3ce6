package com.bravirio.net

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravirio.model.Song
import com.bravirio.room.GameRoom
import com.bravirio.room.RoomPhase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The relay's envelopes as the host reads them, handed straight to its handler. */
@RunWith(AndroidJUnit4::class)
class RelayHostConnectionTest {
    private val room = GameRoom()
    private val connection = RelayHostConnection(room)
    private val handler = RelayHostConnection::class.java.getDeclaredMethod("handleEnvelope", String::class.java)
        .apply { isAccessible = true }

    private fun envelope(text: String) = handler.invoke(connection, text)
    private fun fromPlayer(connId: String?, payload: String) = envelope(
        """{"type":"player_message",${connId?.let { "\"connId\":\"$it\"," } ?: ""}"payload":$payload}""")
    private val names get() = room.state.value.players.map { it.name }

    @Test
    fun joinsAndBuzzesComeFromMappedConnectionsAndJunkIsIgnored() {
        fromPlayer("c1", """{"type":"join","name":"Ann","colorIndex":4,"clientId":"x"}""")
        fromPlayer(null, """{"type":"join","name":"NoConn"}""")
        fromPlayer("c2", """{"name":"NoType"}""")
        envelope("not json")
        envelope("""{"type":"player_message","connId":"c3"}""")
        assertEquals(listOf("Ann"), names)
        assertEquals(4, room.state.value.players[0].colorIndex)

        room.armRound(Song("FTL-001", "T", "A", "1"))
        fromPlayer("c9", """{"type":"buzz"}""")
        assertEquals(RoomPhase.ARMED, room.state.value.phase)
        fromPlayer("c1", """{"type":"buzz"}""")
        assertEquals(room.state.value.players[0].id, room.state.value.buzzedPlayerId)
    }

    @Test
    fun aDisconnectDropsThePlayerOnlyBeforeTheGameStarts() {
        fromPlayer("c1", """{"type":"join","name":"Ann"}""")
        fromPlayer("c2", """{"type":"join","name":"Bob"}""")
        envelope("""{"type":"player_disconnected","connId":"c1"}""")
        assertEquals(listOf("Bob"), names)
        room.startGame()
        envelope("""{"type":"player_disconnected","connId":"c2"}""")
        assertEquals(listOf("Bob"), names)
    }
}
