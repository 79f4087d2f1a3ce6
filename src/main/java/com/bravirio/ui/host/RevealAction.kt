/*
 * Each invocation forwards to HostViewModel.onReveal, which calls the room's reveal.
 */
package com.bravirio.ui.host

class RevealAction(
    private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onReveal()

    }
}
