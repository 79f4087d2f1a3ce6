package com.bravirio.room

import kotlinx.serialization.Serializable

/** Messages a guest sends up to the server. */
@Serializable
data class ClientMessage(
    val type: String,
    val name: String? = null,
    val colorIndex: Int? = null,
    val clientId: String? = null,
)
