/*
 * Connects a guest to a room over a WebSocket, sends a join message once the socket opens, and
 * turns the server's JSON replies into two observable flows: connection status and the latest room
 * state. connect builds the URL, closes any earlier socket, and tags its listener with a connect
 * number so that callbacks from a replaced socket are ignored. buzz sends over the current socket,
 * and disconnect closes it. A RoomClosed status is kept even when the socket later closes or
 * fails.
 */
package com.bravirio.net

import com.bravirio.room.ClientMessage
import com.bravirio.room.RoomState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/** Minimal WebSocket client for a guest joining a `/play-ws` room. */
class RoomClient(private val httpClient: OkHttpClient = OkHttpClient()) {
    private val json = Json { ignoreUnknownKeys = true }
    private var socket: WebSocket? = null
    // Counts connects; a socket's callbacks count only until a later connect replaces it.
    @Volatile private var connectCount = 0

    private val _connection = MutableStateFlow<ClientConnectionState>(ClientConnectionState.Connecting)
    val connection: StateFlow<ClientConnectionState> = _connection.asStateFlow()

    private val _roomState = MutableStateFlow<RoomState?>(null)
    val roomState: StateFlow<RoomState?> = _roomState.asStateFlow()

    fun connect(serverHost: String, roomCode: String, playerName: String, colorIndex: Int, clientId: String) {
        val host = serverHost.removePrefix("https://").removePrefix("http://").trimEnd('/')
        val url = "wss://$host/play-ws?code=${roomCode.uppercase()}"
        // Closes any earlier socket, so one client holds one link.
        disconnect()
        // The listener captures this number and compares it with connectCount, so only the newest
        // connection's messages and close events update the flows.
        val attempt = ++connectCount
        _connection.value = ClientConnectionState.Connecting

        val request = Request.Builder().url(url).build()
        socket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(json.encodeToString(ClientMessage.serializer(),
                    ClientMessage(type = "join", name = playerName, colorIndex = colorIndex, clientId = clientId)))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (attempt != connectCount) return
                // Text that is not a JSON object is dropped; a message with a missing or unknown
                // type matches no branch and changes nothing.
                val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                when (root["type"]?.jsonPrimitive?.content) {
                    "welcome" -> {
                        // A welcome without a playerId leaves the status unchanged.
                        val playerId = root["playerId"]?.jsonPrimitive?.content ?: return
                        _connection.value = ClientConnectionState.Connected(playerId)
                    }
                    "state" -> {
                        val state = root["state"]?.let {
                            // A state that fails to decode is ignored, so roomState keeps the last
                            // good value.
                            runCatching { json.decodeFromJsonElement(RoomState.serializer(), it) }.getOrNull()
                        } ?: return
                        _roomState.value = state
                    }
                    "rejected" -> {
                        // Falls back to "Rejected" when the server sends no reason.
                        _connection.value = ClientConnectionState.Rejected(root["reason"]?.jsonPrimitive?.content ?: "Rejected")
                    }
                    "room_closed" -> _connection.value = ClientConnectionState.RoomClosed
                }
            }

            // Binary frames carry nothing this client reads.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {}

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (attempt == connectCount) markDisconnected(reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (attempt == connectCount) markDisconnected(t.message)
            }
        })
    }

    /**
     * Does nothing when no socket is held, such as before connect or after disconnect.
     */
    fun buzz() {
        socket?.send(json.encodeToString(ClientMessage.serializer(), ClientMessage(type = "buzz")))
    }

    fun disconnect() {
        socket?.close(1000, "leaving")
        socket = null
    }

    private fun markDisconnected(reason: String?) {
        // RoomClosed stays final, so the socket's later close or failure does not hide that the
        // room ended.
        if (_connection.value !is ClientConnectionState.RoomClosed) {
            _connection.value = ClientConnectionState.Disconnected(reason)
        }
    }
}
