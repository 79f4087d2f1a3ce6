/*
 * Holds one game room in memory and runs its buzzer loop. A player joins, armRound hides a song
 * and opens buzzing, and the first buzz locks the round. reveal or giveUp then shows the song's
 * title and artist, score awards the point, and nextRound, endGame or playAgain move the room on.
 * Each change builds a new RoomState with copy and sets it on the flow, so anyone observing state
 * sees whole snapshots. The answer and the client map stay private and are never put into the
 * published state.
 */
package com.bravirio.room

import com.bravirio.model.Song
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single in-memory room.
 *
 * Each state transition publishes a fresh [RoomState] snapshot on [state].
 * Mutating methods take the class monitor so transitions never race.
 */
class GameRoom {

    /**
     * The room code is drawn once, when the room is built, and later calls never change it.
     */
    private val _state = MutableStateFlow(RoomState(roomCode = generateRoomCode()))
    val state: StateFlow<RoomState> = _state.asStateFlow()

    // The round's answer. [RoomState] has no song field; it is only exposed as
    // revealedSong on reveal or give-up.
    private var pendingSong: Song? = null

    // Client id -> player id, so a reconnecting client can reclaim their seat.
    private val playerIdByClient = mutableMapOf<String, String>()

    /**
     * Four independent picks from the 32-character alphabet give 32^4 = 1,048,576 possible codes.
     */
    private fun generateRoomCode(): String =
        (1..4).map { CODE_CHARS[Random.nextInt(CODE_CHARS.length)] }.joinToString("")

    @Synchronized
    fun join(name: String, requestedColor: Int? = null, clientId: String? = null): String? {
        val current = _state.value

        // Reconnect: a still-seated player returns to their seat (color + score).
        val rejoinId = clientId?.let { playerIdByClient[it] }
        // A known client gets its old id back only while that player is still seated, and its name
        // and color arguments are ignored. If the player has left, the client falls through, is
        // seated anew with score 0, and the map entry is overwritten.
        if (rejoinId != null && current.players.any { it.id == rejoinId }) return rejoinId

        // At most six players, one per color index.
        if (current.players.size >= MAX_PLAYERS) return null

        // Honor the picked color if it's valid and free, else auto-assign the first free one.
        val taken = current.players.map { it.colorIndex }.toSet()
        // Example: with colors {0, 2} taken, a request for 2 or 7 falls back to 1.
        val colorIndex = requestedColor
            ?.takeIf { it in 0 until MAX_PLAYERS && it !in taken }
            ?: ((0 until MAX_PLAYERS).firstOrNull { it !in taken })
            ?: return null
        val id = UUID.randomUUID().toString()
        val player = PlayerInfo(
            id = id,
            name = name.take(16).ifBlank { "Player" },
            colorIndex = colorIndex,
        )
        _state.value = current.copy(players = current.players + player)
        if (clientId != null) playerIdByClient[clientId] = id
        return id
    }

    @Synchronized
    fun leave(playerId: String) {
        val current = _state.value
        // Only the buzz slot is cleared, and the phase is kept, so a room in BUZZED stays there.
        _state.value = current.copy(
            players = current.players.filterNot { it.id == playerId },
            buzzedPlayerId = if (current.buzzedPlayerId == playerId) null else current.buzzedPlayerId,
        )
    }

    @Synchronized
    fun startGame() {
        // Sets WAITING whatever the current phase is.
        _state.value = _state.value.copy(phase = RoomPhase.WAITING, started = true)
    }

    @Synchronized
    fun armRound(song: Song) {
        // The round counter rises by one, so the first arm moves it from 0 to 1.
        pendingSong = song
        val current = _state.value
        _state.value = current.copy(
            phase = RoomPhase.ARMED,
            roundNumber = current.roundNumber + 1,
            buzzedPlayerId = null,
            revealedSong = null,
            lastRoundCorrect = null,
            players = current.players.map { it.copy(lastDelta = 0) },
        )
    }

    @Synchronized
    fun buzz(playerId: String) {
        val current = _state.value
        // The first valid buzz moves the phase to BUZZED, so any later buzz in the same round
        // returns here.
        if (current.phase != RoomPhase.ARMED) return
        if (current.players.none { it.id == playerId }) return
        _state.value = current.copy(phase = RoomPhase.BUZZED, buzzedPlayerId = playerId)
    }

    @Synchronized
    fun reveal() {
        val current = _state.value
        if (current.phase != RoomPhase.BUZZED) return
        // reveal and giveUp both need the song stored by armRound.
        val song = pendingSong ?: return
        _state.value = current.copy(
            phase = RoomPhase.REVEALED,
            revealedSong = SongInfo(song.title, song.artist),
        )
    }

    @Synchronized
    fun giveUp() {
        val current = _state.value
        // Giving up is only allowed while nobody has buzzed.
        if (current.phase != RoomPhase.ARMED) return
        val song = pendingSong ?: return
        _state.value = current.copy(
            phase = RoomPhase.REVEALED,
            revealedSong = SongInfo(song.title, song.artist),
            buzzedPlayerId = null,
        )
    }

    @Synchronized
    fun score(correct: Boolean) {
        val current = _state.value
        // After giveUp no one has buzzed, so scoring returns without any change.
        val playerId = current.buzzedPlayerId ?: return
        val players = current.players.map {
            when {
                // Example: a buzzer with score 2 who answers correctly goes to 3 with lastDelta 1.
                it.id == playerId && correct -> it.copy(score = it.score + 1, lastDelta = 1)
                it.id == playerId -> it.copy(lastDelta = 0)
                else -> it.copy(lastDelta = 0)
            }
        }
        // With the song cleared, reveal and giveUp do nothing until the next armRound.
        pendingSong = null
        _state.value = current.copy(phase = RoomPhase.ROUND_SUMMARY, lastRoundCorrect = correct, players = players)
    }

    @Synchronized
    fun endGame() {
        val current = _state.value
        // On a tie, maxByOrNull keeps the first top-scoring player in seat order. An empty room
        // stays as it is.
        val winner = current.players.maxByOrNull { it.score } ?: return
        _state.value = current.copy(phase = RoomPhase.GAME_OVER, winnerId = winner.id)
    }

    @Synchronized
    fun nextRound() {
        val current = _state.value
        // roundNumber and lastRoundCorrect carry over into WAITING.
        if (current.phase !in setOf(RoomPhase.ROUND_SUMMARY, RoomPhase.REVEALED)) return
        _state.value = current.copy(
            phase = RoomPhase.WAITING,
            buzzedPlayerId = null,
            revealedSong = null,
            players = current.players.map { it.copy(lastDelta = 0) },
        )
    }

    @Synchronized
    fun playAgain() {
        val current = _state.value
        // Seats, colors, the room code and started are kept, and only the scores and round data
        // are reset.
        _state.value = current.copy(
            phase = RoomPhase.WAITING,
            buzzedPlayerId = null,
            revealedSong = null,
            lastRoundCorrect = null,
            roundNumber = 0,
            winnerId = null,
            players = current.players.map { it.copy(score = 0, lastDelta = 0) },
        )
    }

    private companion object {
        // No confusable characters (0/O, 1/I).
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
