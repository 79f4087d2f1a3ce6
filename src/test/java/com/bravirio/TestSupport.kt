package com.bravirio

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.bravirio.audio.SongAudioPlayer
import com.bravirio.net.RelayConnectionState
import com.bravirio.net.RoomClient
import com.bravirio.room.RoomPhase
import com.bravirio.ui.host.HostViewModel
import com.bravirio.ui.host.HostViewModelFactory
import com.bravirio.ui.join.JoinViewModel
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import okhttp3.WebSocket
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Waits for [condition] while the main looper runs and its clock moves on (ExoPlayer and the
 * player's reconnect delay go by that clock); the stand-ins answer on other threads meanwhile.
 */
fun waitFor(what: String, seconds: Long = 15, condition: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** A host as MainActivity makes one, once the relay stand-in has opened its room. */
fun onlineHost(name: String = "Hana", color: Int = 0): HostViewModel {
    val host = HostViewModelFactory(ApplicationProvider.getApplicationContext())
        .create(HostViewModel::class.java)
    host.setHostIdentity(name, color)
    waitFor("the host's relay link") { host.relayState.value == RelayConnectionState.Connected }
    return host
}

/** The host view model that MainActivity keeps for its first room. */
fun AndroidComposeTestRule<*, MainActivity>.hostModel(): HostViewModel =
    ViewModelProvider(activity, HostViewModelFactory(activity))["host-0", HostViewModel::class.java]

/** Opens a room through the host setup form, as a user does. */
fun AndroidComposeTestRule<*, MainActivity>.createRoom(name: String): HostViewModel {
    onNodeWithText("Host a game").performClick()
    onNode(hasSetTextAction()).performTextInput(name)
    onNodeWithText("Create room").performClick()
    return hostModel()
}

private fun Any.field(name: String): Any? =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/**
 * The host's preview player. After SongAudioPlayer.stop() it is in Player.STATE_IDLE, while a
 * preview that was left alone ends in Player.STATE_ENDED; playWhenReady tells that play() ran.
 */
fun HostViewModel.preview() = (field("audioPlayer") as SongAudioPlayer).field("player") as ExoPlayer?

/** The round is armed, play() has run and the preview's audio has reached [speaker] since it had [bytesBefore]. */
fun HostViewModel.armedWithPreview(speaker: Speaker, bytesBefore: Long = 0) =
    roomState.value.phase == RoomPhase.ARMED && preview()?.playWhenReady == true && speaker.bytes > bytesBefore

/**
 * The speaker: counts the audio bytes handed to an AudioTrack (Robolectric's AudioTrack shadow,
 * which takes the whole preview at once). A rule, so that its listener is removed when the test ends.
 */
class Speaker : ExternalResource(), ShadowAudioTrack.OnAudioDataWrittenListener {
    private val received = AtomicLong()
    val bytes get() = received.get()

    override fun onAudioDataWritten(track: AudioTrack, audioData: ByteArray, format: AudioFormat) {
        received.addAndGet(audioData.size.toLong())
    }

    override fun before() = ShadowAudioTrack.addAudioDataListener(this)

    override fun after() = ShadowAudioTrack.removeAudioDataListener(this)
}

fun JoinViewModel.client() = field("client") as RoomClient

/** Drops the player's socket as a lost network would, without leaving the room. */
fun JoinViewModel.dropConnection() = (client().field("socket") as WebSocket).cancel()

/** Stops the relay stand-in; stubs/with-stubs.sh starts it again. */
fun stopRelay() {
    val pid = File("stubs/.run/relay.pid").readText().trim().toLong()
    ProcessHandle.of(pid).ifPresent { it.destroy() }
}
