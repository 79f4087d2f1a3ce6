/*
 * Fetches a preview URL through the API client, then on the main thread builds a fresh ExoPlayer,
 * waits until it reports ready or fails, and only then starts playback. The single player field is
 * shared by stop, isPlaying and release, and prepareAndPlay calls release before building a new
 * player.
 */
package com.bravirio.audio

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bravirio.deezer.DeezerApiClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SongAudioPlayer(
    private val context: Context,
    private val apiClient: DeezerApiClient
) {
    private var player: ExoPlayer? = null

    suspend fun prepareAndPlay(previewTrackId: String): Result<Unit> {
        // A failed URL lookup is returned as-is, before any player is touched.
        val previewUrl = apiClient.getPreviewUrl(previewTrackId).getOrElse { return Result.failure(it) }

        return withContext(Dispatchers.Main) {
            try {
                // Releasing first frees the previous player before the field is overwritten, so
                // only one player is held at a time.
                release()
                val newPlayer = ExoPlayer.Builder(context).build()
                player = newPlayer
                // Completes on the first STATE_READY or fails on the first player error; the
                // isCompleted checks make later callbacks no-ops.
                val ready = CompletableDeferred<Unit>()
                newPlayer.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_READY && !ready.isCompleted) {
                            ready.complete(Unit)
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (!ready.isCompleted) {
                            ready.completeExceptionally(error)
                        }
                    }
                })
                newPlayer.setMediaItem(MediaItem.fromUri(previewUrl))
                newPlayer.prepare()
                // Suspends until the player is ready; a player error is thrown here, caught below
                // and returned as a failure.
                ready.await()
                newPlayer.play()
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    fun stop() {
        player?.stop()
    }

    /**
     * Reports false when no player exists, for example before the first call or after release.
     */
    fun isPlaying(): Boolean = player?.isPlaying == true

    fun release() {
        player?.release()
        player = null
    }
}
