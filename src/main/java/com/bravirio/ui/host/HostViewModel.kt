package com.bravirio.ui.host

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravirio.audio.SongAudioPlayer
import com.bravirio.data.SongRepository
import com.bravirio.deezer.DeezerApiClient
import com.bravirio.net.PLAY_DOMAIN
import com.bravirio.net.RelayConnectionState
import com.bravirio.net.RelayHostConnection
import com.bravirio.room.GameRoom
import com.bravirio.room.RoomPhase
import com.bravirio.room.RoomState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Owns one room, its relay connection and audio player; closeRoom releases them once.
 */
class HostViewModel(context: Context) : ViewModel() {
    private val appContext = context.applicationContext
    private val songRepository = SongRepository(appContext)
    private val audioPlayer = SongAudioPlayer(appContext, DeezerApiClient())

    private val room = GameRoom()
    private val relayConnection = RelayHostConnection(room)
    private var hostPlayerId: String? = null
    private var closed = false

    val roomState: StateFlow<RoomState> = room.state

    private val _relayState = MutableStateFlow<RelayConnectionState>(RelayConnectionState.Disconnected)
    val relayState: StateFlow<RelayConnectionState> = _relayState.asStateFlow()

    private val _scanError = MutableStateFlow<String?>(null)
    val scanError: StateFlow<String?> = _scanError.asStateFlow()

    /**
     * Read from the room state on every access, so joinUrl always uses the current code.
     */
    val roomCode: String get() = room.state.value.roomCode
    val joinUrl: String get() = "https://$PLAY_DOMAIN/room/$roomCode"

    init {
        connectToServer()
        // Stop playback whenever the room leaves the ARMED phase
        room.state
            .distinctUntilChangedBy { it.phase }
            .onEach { state ->
                if (state.phase != RoomPhase.ARMED) {
                    // Only phase changes reach here, so updates within one phase never stop
                    // playback.
                    audioPlayer.stop()
                }
            }
            .launchIn(viewModelScope)
    }

    // Connects to the relay server under this room's code and mirrors the
    // connection state into relayState.
    fun connectToServer() {
        // The listener is set before connecting so the earliest state changes still reach
        // relayState.
        relayConnection.onStateChange = { _relayState.value = it }
        relayConnection.connect(PLAY_DOMAIN, roomCode, viewModelScope)
    }

    // Joins the host to the room as a player so it can buzz in itself.
    fun setHostIdentity(name: String, colorIndex: Int) {
        // Until this runs, hostPlayerId is null and onHostBuzz does nothing.
        hostPlayerId = room.join(name, colorIndex)
    }

    fun startGame() = room.startGame()

    fun onHostBuzz() {
        val id = hostPlayerId ?: return
        room.buzz(id)
    }

    fun onQrCodeScanned(code: String) {
        // Outside WAITING a scan is dropped without touching scanError.
        if (roomState.value.phase != RoomPhase.WAITING) return
        viewModelScope.launch {
            val cardId = cardIdFromScan(code)
            val song = cardId?.let { songRepository.findById(it) }
            if (song == null) {
                _scanError.value = "Unknown card"
                return@launch
            }
            val trackId = song.previewTrackId
                ?: run { _scanError.value = "No preview"; return@launch }
            // The round is armed only after playback succeeds, so ARMED always starts with audio
            // playing.
            val result = audioPlayer.prepareAndPlay(trackId)
            if (result.isSuccess) {
                _scanError.value = null
                room.armRound(song)
            } else {
                _scanError.value = result.exceptionOrNull()?.message ?: "Playback failed"
            }
        }
    }

    // Accepts "FTL-042" (any case), a bare card number like "42"/"042", or a
    // URL ending in the card ID; returns the ID as "FTL-<number>".
    private fun cardIdFromScan(raw: String): String? {
        // Example: "a/b/ftl-042/?x=1" becomes "a/b/ftl-042", then segment "ftl-042", then
        // "FTL-042".
        val trimmed = raw.trim().substringBefore('?').substringBefore('#').trimEnd('/')
        val lastSegment = trimmed.substringAfterLast('/')
        // Card ids have at least three digits, so "42" and "042" both give "FTL-042".
        val match = Regex("""^(?:FTL-)?(\d+)$""", RegexOption.IGNORE_CASE).find(lastSegment)
        return match?.let { "FTL-${it.groupValues[1].padStart(3, '0')}" }
    }

    fun onReveal() = room.reveal()

    fun onGiveUp() = room.giveUp()

    // Stops the audio but leaves the room and relay connection intact.
    // Does nothing once the room is closed.
    fun pausePlayback() {
        if (closed) return
        audioPlayer.stop()
    }

    // Fully tears the room down: disconnects the relay and releases the
    // audio player. Only the first call has any effect.
    fun closeRoom() {
        if (closed) return
        // The flag is set before teardown, so repeat calls and pausePlayback never reach the
        // released player.
        closed = true
        relayConnection.disconnect()
        audioPlayer.release()
    }

    fun onScore(correct: Boolean) = room.score(correct)

    fun onNextRound() = room.nextRound()

    fun onPlayAgain() = room.playAgain()

    fun onEndGame() = room.endGame()

    override fun onCleared() {
        // Releases the relay and audio even if the screen never called closeRoom.
        closeRoom()
    }
}
