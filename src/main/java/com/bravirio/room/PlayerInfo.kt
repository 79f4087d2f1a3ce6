package com.bravirio.room

import kotlinx.serialization.Serializable

/** One player seated in the room. */
@Serializable
data class PlayerInfo(
    val id: String,
    val name: String,
    val colorIndex: Int,
    val score: Int = 0,
    val lastDelta: Int = 0,
)
