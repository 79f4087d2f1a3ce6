/*
 * Connection states a client can be in, from connecting through acceptance or rejection to the
 * room closing or disconnecting.
 */
package com.bravirio.net

sealed interface ClientConnectionState {
    data object Connecting : ClientConnectionState
    data class Connected(val playerId: String) : ClientConnectionState
    data class Rejected(val reason: String) : ClientConnectionState
    data object RoomClosed : ClientConnectionState
    data class Disconnected(val reason: String?) : ClientConnectionState
}
