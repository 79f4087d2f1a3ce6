/*
 * Connects a local game room to a relay over one WebSocket, so remote players can join and buzz.
 * connect opens the socket; once it opens, every room snapshot is sent as a broadcast envelope.
 * Incoming text frames are envelopes tagged with a relay connId: joins call room.join and get a
 * welcome or rejection back to that connection, buzzes go to room.buzz, and disconnects may remove
 * lobby players. A per-connect attempt number keeps callbacks from a replaced socket from changing
 * the reported state.
 */
package com.bravirio.net

import com.bravirio.room.ClientMessage
import com.bravirio.room.GameRoom
import com.bravirio.room.RoomState
import com.bravirio.room.ServerMessage

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

const val PLAY_DOMAIN = "play.songquiz.example"

/**
 * Bridges a local [GameRoom] to a relay server over a single WebSocket.
 */
class RelayHostConnection(
    private val room: GameRoom,
    private val httpClient: OkHttpClient = OkHttpClient(),
) {
    /**
     * Setting a listener calls it at once with the current state, so it does not have to wait for
     * the next change.
     */
    var onStateChange: ((RelayConnectionState) -> Unit)? = null
        set(value) {
            field = value
            value?.invoke(currentState)
        }

    /**
     * Every assignment notifies the listener, even when the new value equals the old one.
     */
    private var currentState: RelayConnectionState = RelayConnectionState.Disconnected
        set(value) {
            field = value
            onStateChange?.invoke(value)
        }
    private var socket: WebSocket? = null
    private var stateListenerScope: CoroutineScope? = null
    // The collector that broadcasts room snapshots over the current socket; disconnect cancels it.
    private var stateListener: Job? = null
    // Counts connects; a socket's callbacks count only until a later connect replaces it.
    @Volatile private var connectCount = 0
    /**
     * Unknown keys are skipped, so extra fields in client payloads do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // connId -> our playerId, set once the player has joined.
    private val playerIdByConn = ConcurrentHashMap<String, String>()

    fun connect(relayHost: String, roomCode: String, scope: CoroutineScope) {
        // Closes any previous socket, stops its broadcasts and forgets its players before the new
        // attempt starts.
        disconnect()
        // For example, the first connect gets 1; a reconnect gets 2, so the old socket's onClosed
        // sees 1 != 2 and leaves the state alone.
        val attempt = ++connectCount
        currentState = RelayConnectionState.Connecting
        val host = relayHost.removePrefix("https://").removePrefix("http://").trimEnd('/')
        val req = Request.Builder()
            .url("wss://$host/host-ws?code=${roomCode.uppercase()}")
            .build()
        socket = httpClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (attempt != connectCount) return
                currentState = RelayConnectionState.Connected
                // Bridge every authoritative room snapshot to all players via the relay.
                stateListenerScope = scope
                // The collector runs in the caller's scope, so cancelling that scope also stops
                // broadcasts.
                stateListener = room.state.onEach { s -> broadcast(s) }.launchIn(scope)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = handleEnvelope(text)

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (attempt == connectCount) currentState = RelayConnectionState.Disconnected
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (attempt == connectCount) currentState = RelayConnectionState.Failed(t.message ?: "Connection failed")
            }

            // Binary frames are ignored.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            }
        })
    }

    private fun handleEnvelope(text: String) {
        // Malformed JSON, or JSON that is not an object, is dropped without a reply.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val connId = obj["connId"]?.jsonPrimitive?.content
        val type = obj["type"]?.jsonPrimitive?.content

        when (type) {
            "player_disconnected" -> {
                // remove returns a player only if this connection had joined; after the game has
                // started, the player stays in the room but is no longer reachable by this connId.
                val playerId = connId?.let { playerIdByConn.remove(it) }
                // Only drop them from the lobby if the game has not started yet.
                if (playerId != null && !room.state.value.started) room.leave(playerId)
            }
            "player_message" -> {
                val payload = obj["payload"]?.jsonObject ?: return
                val msg = runCatching {
                    json.decodeFromJsonElement(ClientMessage.serializer(), payload)
                }.getOrNull() ?: return
                // Replies and the player mapping are keyed by connId, so a message without one is
                // dropped.
                if (connId == null) return
                when (msg.type) {
                    "join" -> {
                        val id = room.join(
                            name = msg.name ?: "Player",
                            requestedColor = msg.colorIndex,
                            clientId = msg.clientId,
                        )
                        // join returns null when the room refuses the player, and the rejection
                        // names a full room as the reason.
                        if (id == null) {
                            sendToPlayer(connId, ServerMessage(type = "rejected", reason = "Room is full"))
                        } else {
                            // A second join from the same connection replaces the earlier mapping.
                            playerIdByConn[connId] = id
                            // welcome goes only to this player; the full roster follows
                            // via the room StateFlow -> broadcast().
                            sendToPlayer(connId, ServerMessage(type = "welcome", playerId = id))
                        }
                    }
                    "buzz" -> playerIdByConn[connId]?.let { room.buzz(it) }
                }
            }
        }
    }

    /**
     * Wraps the reply in a to_player envelope addressed by connId; if no socket is open, nothing
     * is sent.
     */
    private fun sendToPlayer(connId: String, msg: ServerMessage) {
        val env = buildJsonObject {
            put("type", "to_player")
            put("connId", connId)
            put("payload", json.encodeToJsonElement(ServerMessage.serializer(), msg))
        }
        socket?.send(env.toString())
    }

    /** Broadcast an authoritative room snapshot to all connected players. */
    private fun broadcast(state: RoomState) {
        val msg = ServerMessage(type = "state", state = state)
        val env = buildJsonObject {
            put("type", "broadcast")
            put("payload", json.encodeToJsonElement(ServerMessage.serializer(), msg))
        }
        socket?.send(env.toString())
    }

    fun disconnect() {
        // 1000 is the WebSocket code for a normal closure.
        socket?.close(1000, "host closed relay connection")
        socket = null
        stateListener?.cancel()
        // Mappings belong to the closed socket's connections, so none carry over to the next
        // connect.
        playerIdByConn.clear()
        currentState = RelayConnectionState.Disconnected
    }
}
