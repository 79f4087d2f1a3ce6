/*
 * Serializable snapshot of a room's phase, players, buzz, revealed song, round and winner, with a
 * ranking derived from player scores.
 */
package com.bravirio.room

import kotlinx.serialization.Serializable

const val MAX_PLAYERS = 6

@Serializable
data class RoomState(
    val phase: RoomPhase = RoomPhase.WAITING,
    val roomCode: String = "",
    val players: List<PlayerInfo> = emptyList(),
    val buzzedPlayerId: String? = null,
    val revealedSong: SongInfo? = null,
    val started: Boolean = false,
    val roundNumber: Int = 0,
    val lastRoundCorrect: Boolean? = null,
    val winnerId: String? = null,
) {
    /**
     * Recomputed on each access; the stable sort keeps tied players in list order.
     */
    val ranking: List<PlayerInfo> get() = players.sortedByDescending { it.score }
}
