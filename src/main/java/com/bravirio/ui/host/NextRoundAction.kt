package com.bravirio.ui.host

/**
 * Wraps HostViewModel.onNextRound as a plain no-argument callback.
 */
class NextRoundAction(
    @get:JvmName("_receiver") private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onNextRound()

    }
}
