package com.bravirio.scanner

import android.media.Image
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CameraX [ImageAnalysis.Analyzer] that runs ML Kit barcode scanning on each frame and reports
 * decoded QR-code strings through [onQrCodeDetected].
 *
 * Frames are only analysed one at a time (guarded by [isProcessing]); any frame that arrives while
 * a previous one is still being processed is dropped.
 *
 * The same code value is not reported twice in a row; a code is considered new when it differs
 * from [lastReportedValue]. Call [reset] to allow the same value to be reported again.
 */
class QrAnalyzer(private val onQrCodeDetected: (String) -> Unit) : ImageAnalysis.Analyzer {

    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            // Only look for QR codes.
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )

    private val isProcessing = AtomicBoolean(false)

    /** The most recently reported raw value; used to detect a *new* code. */
    private var lastReportedValue: String? = null

    /** Forget the last reported value so the next successful read fires [onQrCodeDetected]. */
    fun reset() {
        lastReportedValue = null
    }

    /** Releases the ML Kit scanner; frames that arrive after this fail their scan and are closed. */
    fun close() = scanner.close()

    @ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage: Image? = imageProxy.image
        // A null image or a frame arriving mid-scan is dropped, but it must still be closed, or
        // CameraX delivers no further frames.
        if (mediaImage == null || !isProcessing.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }

        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        scanner.process(inputImage)
            .addOnSuccessListener { barcodes -> handleResults(barcodes) }
            .addOnCompleteListener {
                // The complete listener runs after both success and failure, so a failed scan
                // still clears the flag and releases the frame.
                isProcessing.set(false)
                // The frame stays open until ML Kit finishes, because the input image reads from
                // it.
                imageProxy.close()
            }
    }

    private fun handleResults(barcodes: List<Barcode>) {
        // An empty result, or codes with no raw value, leave the last reported value unchanged.
        val raw = barcodes.firstOrNull { it.rawValue != null }?.rawValue ?: return
        if (raw != lastReportedValue) {
            lastReportedValue = raw
            onQrCodeDetected(raw)
        }
    }
}
