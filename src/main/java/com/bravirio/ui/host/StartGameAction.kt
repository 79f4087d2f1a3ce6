/*
 * Forwards to HostViewModel.startGame, which delegates directly to the room's startGame.
 */
package com.bravirio.ui.host

class StartGameAction(
    private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.startGame()

    }
}
