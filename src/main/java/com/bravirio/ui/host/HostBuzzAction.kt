/*
 * Forwards to HostViewModel.onHostBuzz, which buzzes only once setHostIdentity has registered the
 * host.
 */
package com.bravirio.ui.host

class HostBuzzAction(
    private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onHostBuzz()

    }
}
