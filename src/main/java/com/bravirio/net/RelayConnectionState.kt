/*
 * Connection states of the host's relay link, with a failure reason where one applies.
 */
package com.bravirio.net

sealed interface RelayConnectionState {
    data object Disconnected : RelayConnectionState
    data object Connecting : RelayConnectionState
    data object Connected : RelayConnectionState
    data class Failed(val reason: String) : RelayConnectionState
}
