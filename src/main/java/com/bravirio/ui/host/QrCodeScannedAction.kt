/*
 * Passes the scanned text to onQrCodeScanned, which ignores it unless the room phase is WAITING.
 */
package com.bravirio.ui.host

class QrCodeScannedAction(
    private val receiver: HostViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        receiver.onQrCodeScanned(code)

    }
}
