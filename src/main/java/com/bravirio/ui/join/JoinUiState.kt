/*
 * Join screen states: entering details, discovering, then connected with a player id, failed, or
 * ended.
 */
package com.bravirio.ui.join

sealed interface JoinUiState {
    data object EnteringDetails : JoinUiState
    data object Discovering : JoinUiState
    data class Connected(val playerId: String) : JoinUiState
    data class Failed(val reason: String) : JoinUiState
    data object SessionEnded : JoinUiState
}
