/*
 * Each invocation forwards to HostViewModel.onGiveUp, which calls the room's giveUp.
 */
package com.bravirio.ui.host

class GiveUpAction(
    private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onGiveUp()

    }
}
