/*
 * Drives the join screen by wrapping one RoomClient and mapping its connection states onto
 * JoinUiState. A join normalizes the code, remembers the details and connects, then starts one
 * collector that lasts as long as the view model. Dropped connections trigger delayed reconnects
 * with the remembered details. A leave clears those details, so pending retries stop.
 */
package com.bravirio.ui.join

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravirio.net.ClientConnectionState
import com.bravirio.net.PLAY_DOMAIN
import com.bravirio.net.RoomClient
import com.bravirio.room.RoomState
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class JoinViewModel : ViewModel() {
    /**
     * Details of the current join. retryJoin compares them by identity, so a later join or a leave
     * that replaces this object cancels pending reconnects.
     */
    private var lastJoin: Triple<String, String, Int>? = null
    /**
     * Stops a second collector from starting when join is called again. It is never reset, so the
     * one collector lives as long as viewModelScope.
     */
    private var observing = false
    private val client = RoomClient()
    /**
     * Generated once per view model and sent on every connect and reconnect.
     */
    private val clientId = UUID.randomUUID().toString()
    private val _uiState = MutableStateFlow<JoinUiState>(JoinUiState.EnteringDetails)

    val uiState: StateFlow<JoinUiState> = _uiState.asStateFlow()
    val roomState: StateFlow<RoomState?> = client.roomState

    fun join(code: String, name: String, colorIndex: Int) {
        // For example, " ab12 " becomes "AB12". An empty code or a blank name returns without
        // changing any state.
        val normalizedCode = code.trim().uppercase()
        if (normalizedCode.isEmpty() || name.isBlank()) return
        _uiState.value = JoinUiState.Discovering
        lastJoin = Triple(normalizedCode, name, colorIndex)
        client.connect(PLAY_DOMAIN, normalizedCode, name, colorIndex, clientId)
        observeConnection()
    }

    private fun observeConnection() {
        if (observing) return
        observing = true
        viewModelScope.launch {
            client.connection.collect { connection ->
                when (connection) {
                    is ClientConnectionState.Connected -> {
                        _uiState.value = JoinUiState.Connected(connection.playerId)
                    }
                    is ClientConnectionState.Rejected -> {
                        _uiState.value = JoinUiState.Failed(connection.reason)
                    }
                    ClientConnectionState.RoomClosed -> {
                        _uiState.value = JoinUiState.SessionEnded
                    }
                    is ClientConnectionState.Disconnected -> {
                        // Only Disconnected retries, and each such emission schedules its own
                        // delayed attempt. Rejected and RoomClosed stay final.
                        retryJoin()
                    }
                    ClientConnectionState.Connecting -> Unit
                }
            }
        }
    }

    // Reconnects with the last join details after a short pause, unless the room has closed or
    // a leave or a new join has replaced those details meanwhile.
    private fun retryJoin() {
        val join = lastJoin ?: return
        val (code, name, colorIndex) = join
        viewModelScope.launch {
            delay(1_200)
            // Rechecked after the pause because the room may have closed, or the player left or
            // joined again, while waiting.
            if (_uiState.value is JoinUiState.SessionEnded || lastJoin !== join) return@launch
            client.connect(PLAY_DOMAIN, code, name, colorIndex, clientId)
        }
    }

    fun buzz() {
        client.buzz()
    }

    fun leave() {
        // Clearing lastJoin before disconnecting means any pending retry sees a mismatch and skips
        // reconnecting.
        lastJoin = null
        client.disconnect()
        _uiState.value = JoinUiState.EnteringDetails
    }

    override fun onCleared() {
        // Only the client needs closing here, because the collector ends when viewModelScope is
        // cancelled.
        client.disconnect()
    }
}
