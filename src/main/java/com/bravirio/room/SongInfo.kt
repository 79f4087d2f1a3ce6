/*
 * Serializable pair of a song title and artist, both required strings.
 */
package com.bravirio.room

import kotlinx.serialization.Serializable

@Serializable
data class SongInfo(
    val title: String,
    val artist: String
)
