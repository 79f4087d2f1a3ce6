/*
 * Serializable type-tagged message whose player id, room state and reason all default to null.
 */
package com.bravirio.room

import kotlinx.serialization.Serializable

@Serializable
data class ServerMessage(
    val type: String,
    val playerId: String? = null,
    val state: RoomState? = null,
    val reason: String? = null
)
