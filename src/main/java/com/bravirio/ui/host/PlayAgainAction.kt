/*
 * Each invocation forwards to HostViewModel.onPlayAgain, which calls the room's playAgain.
 */
package com.bravirio.ui.host

class PlayAgainAction(
    private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onPlayAgain()

    }
}
