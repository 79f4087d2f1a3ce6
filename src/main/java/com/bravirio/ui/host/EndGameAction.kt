/*
 * Each invocation forwards to HostViewModel.onEndGame, which calls the room's endGame.
 */
package com.bravirio.ui.host

class EndGameAction(
    private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onEndGame()

    }
}
