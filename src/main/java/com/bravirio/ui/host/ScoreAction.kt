/*
 * Passes the correct flag unchanged to HostViewModel.onScore, which hands it to room.score.
 */
package com.bravirio.ui.host

class ScoreAction(
    private val receiver: HostViewModel,
) : (Boolean) -> Unit {
    override fun invoke(correct: Boolean) {
        receiver.onScore(correct)

    }
}
