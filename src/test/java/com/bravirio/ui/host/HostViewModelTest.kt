/*
 * Each test runs on a fresh host named Hana whose game is already started, so the room opens in
 * WAITING with the host as its only player. Tests feed card text into onQrCodeScanned and read
 * phase, round, buzzer and song from roomState. The scan helper blocks until the wanted phase is
 * reached. For ARMED it also passes armedWithPreview the speaker byte count read before the scan.
 * The room is closed after every test.
 */
package com.bravirio.ui.host

import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravirio.Speaker
import com.bravirio.armedWithPreview
import com.bravirio.onlineHost
import com.bravirio.preview
import com.bravirio.room.RoomPhase
import com.bravirio.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The host's round against the Deezer and relay stand-ins. */
@RunWith(AndroidJUnit4::class)
class HostViewModelTest {
    private val host = onlineHost("Hana").apply { startGame() }
    /**
     * A getter rather than a stored value, so each assertion reads the room as it is now.
     */
    private val room get() = host.roomState.value

    @get:Rule
    val speaker = Speaker()

    @After
    fun close() = host.closeRoom()

    /** Scans [card]; an ARMED round must also have started its preview after the scan. */
    private fun scan(card: String, phase: RoomPhase) {
        // Read before the scan so the preview check compares against audio from before this card.
        val bytesBefore = speaker.bytes
        host.onQrCodeScanned(card)
        waitFor("$card to give $phase") { room.phase == phase && (phase != RoomPhase.ARMED || host.armedWithPreview(speaker, bytesBefore)) }
    }

    @Test
    fun cardsByNumberOrUrlPlayTheirSongAndTheHostBuzzesOrNobodyDoes() {
        scan("1", RoomPhase.ARMED)
        assertEquals(1, room.roundNumber)
        // Scanned with no wait while the round is ARMED; the buzz that follows still acts on the
        // round from card 1.
        host.onQrCodeScanned("FTL-002")
        host.onHostBuzz()
        assertEquals(RoomPhase.BUZZED, room.phase)
        // single() also proves the host is the room's only player, so the buzz is credited to the
        // host.
        assertEquals(room.players.single().id, room.buzzedPlayerId)
        assertEquals("leaving ARMED stops the preview", Player.STATE_IDLE, host.preview()?.playbackState)
        host.onReveal()
        assertEquals("Harder, Better, Faster, Stronger", room.revealedSong?.title)
        host.onScore(false)
        host.onNextRound()

        // A deck URL with a trailing slash and query arms round 2, as a bare number did round 1.
        scan("https://cards.example/deck/ftl-004/?x=1", RoomPhase.ARMED)
        assertEquals(2, room.roundNumber)
        // Giving up skips BUZZED and reveals with nobody credited.
        host.onGiveUp()
        assertEquals(RoomPhase.REVEALED, room.phase)
        assertNull(room.buzzedPlayerId)
        assertEquals("Seven Nation Army", room.revealedSong?.title)
        assertEquals(Player.STATE_IDLE, host.preview()?.playbackState)
    }

    @Test
    fun anUnknownCardOrATrackWithoutPreviewShowsTheErrorAndKeepsWaiting() {
        host.onQrCodeScanned("FTL-999")
        waitFor("the unknown card") { host.scanError.value == "Unknown card" }
        // Unparseable text is checked without a wait; the phase must still be WAITING.
        host.onQrCodeScanned("not a card")
        assertEquals(RoomPhase.WAITING, room.phase)
        host.onQrCodeScanned("FTL-006")
        waitFor("the missing preview") { host.scanError.value == "No preview available for track 2157170" }
        assertEquals(RoomPhase.WAITING, room.phase)
        scan("FTL-003", RoomPhase.ARMED)
        // A successful scan clears the earlier error.
        assertNull(host.scanError.value)
    }
}
