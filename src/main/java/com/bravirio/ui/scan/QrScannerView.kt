package com.bravirio.ui.scan

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bravirio.scanner.QrAnalyzer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Camera preview with a QR analyzer. Preview and analysis are bound together
// to the current lifecycle owner; every decoded code is passed to
// onQrCodeDetected.
@Composable
fun QrScannerView(onQrCodeDetected: (String) -> Unit, modifier: Modifier = Modifier) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // rememberUpdatedState keeps the callback fresh without restarting the
    // camera binding.
    val currentOnDetected = rememberUpdatedState(onQrCodeDetected)
    // One thread, so frames are analysed strictly one at a time; remembered so recomposition keeps
    // the same executor that onDispose shuts down.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // Built once; it reads currentOnDetected at each call, so a new callback takes effect without
    // rebuilding the analyzer.
    val analyzer = remember { QrAnalyzer { decoded -> currentOnDetected.value(decoded) } }

    AndroidView(
        factory = { context: Context ->
            PreviewView(context).also { previewView ->
                val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                // The listener runs on the main thread, where bindToLifecycle must be called; the
                // future is complete by then, so get() does not block.
                cameraProviderFuture.addListener({
                    bindCamera(
                        cameraProvider = cameraProviderFuture.get(),
                        previewView = previewView,
                        lifecycleOwner = lifecycleOwner,
                        analyzer = analyzer,
                        executor = analysisExecutor,
                    )
                }, ContextCompat.getMainExecutor(context))
            }
        },
        modifier = modifier.fillMaxSize(),
    )

    // The camera, the analysis executor and the scanner live as long as this composable; once it
    // leaves the composition the use cases are unbound (the lifecycle owner may stay active), then
    // the executor is shut down and the scanner released.
    DisposableEffect(Unit) {
        onDispose {
            val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
            cameraProviderFuture.addListener({
                cameraProviderFuture.get().unbindAll()
                analysisExecutor.shutdown()
                analyzer.close()
            }, ContextCompat.getMainExecutor(context))
        }
    }
}

private fun bindCamera(
    cameraProvider: ProcessCameraProvider,
    previewView: PreviewView,
    lifecycleOwner: LifecycleOwner,
    analyzer: QrAnalyzer,
    executor: ExecutorService,
) {
    val preview = Preview.Builder().build().also {
        it.setSurfaceProvider(previewView.surfaceProvider)
    }
    val resolutionSelector = ResolutionSelector.Builder()
        .setResolutionStrategy(
            ResolutionStrategy(
                Size(1280, 720),
                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
            ),
        )
        .build()
    val imageAnalysis = ImageAnalysis.Builder()
        .setResolutionSelector(resolutionSelector)
        // Drop older unprocessed frames if analysis can't keep up,
        // rather than queueing up a laggy backlog.
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
        .also { it.setAnalyzer(executor, analyzer) }

    // Clears every use case bound to this process's camera provider, so a repeat bind does not
    // stack on earlier ones.
    cameraProvider.unbindAll()
    // A bind failure, such as a device without a back camera, is caught and dropped, and the
    // callback is then never called.
    runCatching {
        cameraProvider.bindToLifecycle(
            lifecycleOwner,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            imageAnalysis,
        )
    }
}
