package com.bravirio.room

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bravirio.model.Song
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** Under Robolectric: kotlin.random reads android.os.Build, which is only whole inside its sandbox. */
@RunWith(AndroidJUnit4::class)
class GameRoomTest {
    private val song = Song("FTL-001", "Title", "Artist", "1")
    private val room = GameRoom()
    private val state get() = room.state.value
    private fun player(id: String?) = state.players.first { it.id == id }

    @Test
    fun colourIsHonouredWhenFreeAndFallsBackToTheLowestFreeOne() {
        assertEquals(2, player(room.join("Ann", requestedColor = 2)).colorIndex)
        assertEquals(0, player(room.join("Bob", requestedColor = 2)).colorIndex)
        assertEquals(1, player(room.join("Cy", requestedColor = 9)).colorIndex)
        assertEquals("Player", player(room.join("  ")).name)
        assertEquals(16, player(room.join("x".repeat(20))).name.length)
    }

    @Test
    fun sixSeatsAndAReturningClientGetsItsSeatBack() {
        val first = room.join("P0", clientId = "c0")
        repeat(5) { room.join("P${it + 1}") }
        assertNull(room.join("Seventh"))
        assertEquals(first, room.join("P0 again", clientId = "c0"))
        room.leave(first!!)
        val again = room.join("P0", clientId = "c0")
        assertNotEquals(first, again)
        assertEquals(6, state.players.size)
    }

    @Test
    fun phasesOnlyMoveInOrder() {
        val ann = room.join("Ann")!!
        room.startGame()
        room.buzz(ann)
        room.reveal()
        assertEquals(RoomPhase.WAITING, state.phase)
        room.armRound(song)
        room.buzz("nobody-seated")
        room.reveal()
        assertEquals(RoomPhase.ARMED, state.phase)
        room.buzz(ann)
        room.giveUp()
        room.nextRound()
        assertEquals(RoomPhase.BUZZED, state.phase)
        room.reveal()
        assertEquals(SongInfo("Title", "Artist"), state.revealedSong)
        room.nextRound()
        assertEquals(RoomPhase.WAITING, state.phase)
        assertNull(state.revealedSong)
    }

    @Test
    fun giveUpRevealsWithNoBuzzerAndScoresNobody() {
        room.join("Ann")
        room.startGame()
        room.armRound(song)
        room.giveUp()
        assertEquals(RoomPhase.REVEALED, state.phase)
        assertEquals("Title", state.revealedSong?.title)
        room.score(true)
        assertEquals(RoomPhase.REVEALED, state.phase)
        assertEquals(0, state.players[0].score)
    }

    @Test
    fun leavingBuzzerClearsTheBuzzSoNothingIsScored() {
        val ann = room.join("Ann")!!
        room.join("Bob")
        room.armRound(song)
        room.buzz(ann)
        room.leave(ann)
        assertNull(state.buzzedPlayerId)
        room.score(true)
        assertEquals(RoomPhase.BUZZED, state.phase)
    }

    @Test
    fun rightAnswerScoresOneWrongNoneAndTheTopScoreWinsWithTiesToTheFirstSeat() {
        val ann = room.join("Ann")!!
        val bob = room.join("Bob")!!
        room.startGame()
        playRound(bob, correct = false)
        assertEquals(false, state.lastRoundCorrect)
        assertEquals(listOf(0, 0), state.players.map { it.score })
        room.endGame()
        assertEquals(ann, state.winnerId)
        room.playAgain()
        playRound(bob, correct = true)
        assertEquals(RoomPhase.ROUND_SUMMARY, state.phase)
        assertEquals(listOf(0 to 0, 1 to 1), state.players.map { it.score to it.lastDelta })
        room.endGame()
        assertEquals(RoomPhase.GAME_OVER, state.phase)
        assertEquals(bob, state.winnerId)
    }

    @Test
    fun playAgainResetsScoresAndRoundsAndKeepsTheSeats() {
        val ann = room.join("Ann", requestedColor = 4)!!
        room.startGame()
        playRound(ann, correct = true)
        room.endGame()
        room.playAgain()
        assertEquals(RoomPhase.WAITING, state.phase)
        assertEquals(0, state.roundNumber)
        assertNull(state.winnerId)
        assertEquals(PlayerInfo(ann, "Ann", 4), state.players.single())
        room.armRound(song)
        assertEquals(1, state.roundNumber)
    }

    private fun playRound(buzzer: String, correct: Boolean) {
        room.armRound(song)
        room.buzz(buzzer)
        room.reveal()
        room.score(correct)
    }
}
