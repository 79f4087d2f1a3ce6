package com.bravirio.model

import kotlinx.serialization.Serializable

/**
 * A song selectable for a game round.
 *
 * @param id song identifier
 * @param title song title
 * @param artist song artist
 * @param previewTrackId optional Deezer track id used to fetch the preview
 */
@Serializable
data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val previewTrackId: String? = null,
)
