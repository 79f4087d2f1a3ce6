/*
 * Each invocation forwards to HostViewModel.onNextRound, which calls the room's nextRound.
 */
package com.bravirio.ui.host

class NextRoundAction(
    private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onNextRound()

    }
}
