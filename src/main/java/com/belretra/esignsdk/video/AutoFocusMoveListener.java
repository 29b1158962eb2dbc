/*
 * Camera focus callback that the surface callback builds with the holder and size it was given.
 * Each time autofocus starts moving, it restarts the activity's preview on that holder and cancels
 * the focus run.
 */
package com.belretra.esignsdk.video;

import android.hardware.Camera;
import android.view.SurfaceHolder;

public class AutoFocusMoveListener implements Camera.AutoFocusMoveCallback {
    public final PreviewSurfaceCallback callback;
    public final SurfaceHolder holder;
    public final int width;
    public final int height;

    public AutoFocusMoveListener(PreviewSurfaceCallback previewSurfaceCallback, SurfaceHolder holder, int width, int height) {

        callback = previewSurfaceCallback;
        this.holder = holder;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        // Focus-stopped events, where start is false, do nothing.
        if (start) {
            callback.activity.startPreview(holder, width, height);
            camera.cancelAutoFocus();
        }
    }
}
