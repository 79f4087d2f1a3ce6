package com.bravirio.ui.host

/**
 * Wraps HostViewModel.onHostBuzz as a plain no-argument callback.
 */
class HostBuzzAction(
    @get:JvmName("_receiver") private val receiver: HostViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.onHostBuzz()

    }
}
