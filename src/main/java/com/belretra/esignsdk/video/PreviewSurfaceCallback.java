package com.belretra.esignsdk.video;

import android.annotation.SuppressLint;
import android.view.SurfaceHolder;

public class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    public final PreviewActivity activity;

    public PreviewSurfaceCallback(PreviewActivity previewActivity) {
        activity = previewActivity;
    }

    @SuppressLint("NewApi")
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        activity.surfaceHolder = holder;
    }

    /**
     * Ignored while there is no surface or the camera is not yet open. After stopping, the preview
     * restarts at once, and again each time the camera reports focus starting to move.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        if (holder.getSurface() == null) {
            return;
        }
        if (activity.mCamera == null) {
            return;
        }
        try {
            activity.mCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.mCamera.setAutoFocusMoveCallback(new AutoFocusMoveListener(this, holder, width, height));
        activity.startPreview(holder, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface loss ends the camera session; onResume reopens it.
        activity.releaseCamera();
    }
}
