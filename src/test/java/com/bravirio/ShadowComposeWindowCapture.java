package com.bravirio;

import android.view.View;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets compose ui-test's captureToImage() run under Robolectric's PAUSED looper.
 *
 * <p>captureToImage() first calls forceRedraw(), which posts an invalidate to the main looper and
 * then waits up to 2 s for a draw callback. In a Robolectric test the waiting thread is the main
 * thread, so the posted task never runs and the call times out (robolectric/robolectric#8071).
 * Robolectric's PixelCopy draws the view hierarchy on request anyway, so the redraw is not needed.
 * Use with {@code @Config(shadows = ShadowComposeWindowCapture.class, instrumentedPackages =
 * "androidx.compose.ui.test.android")}.
 */
@Implements(className = "androidx.compose.ui.test.android.WindowCapture_androidKt", isInAndroidSdk = false)
public class ShadowComposeWindowCapture {
    @Implementation
    protected static void forceRedraw(
            View view, @ClassName("androidx.compose.ui.test.TestContext") Object testContext) {
        // nothing to wait for: ShadowPixelCopy renders the window synchronously
    }
}
