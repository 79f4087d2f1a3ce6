/*
 * Behaves like NextRoundAction, forwarding to HostViewModel.onNextRound and so to the room's
 * nextRound.
 */
package com.bravirio.ui.host

class NextRoundAltAction(
    private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onNextRound()

    }
}
