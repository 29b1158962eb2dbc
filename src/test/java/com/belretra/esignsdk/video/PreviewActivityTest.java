/*
 * Drives PreviewActivity through Robolectric to check its recording flow. Each test opens the
 * activity with an intent carrying a JSON action list, and open waits for the camera that onResume
 * opens on a background thread. Tests then put a Recorder subclass in mRecorder before pressing
 * record, so they can see stop and release calls or make prepare fail. recordAction presses record
 * and runs the main looper; assertRecordedFile checks that the activity finished with RESULT_OK
 * and an existing mp4 file. The other tests cover camera handling across the lifecycle, surface
 * changes, missing preview sizes, two-action sequencing and a denied camera permission.
 */
package com.belretra.esignsdk.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

/** Robolectric's camera and MediaRecorder stand in for the device's. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /** Counts the calls that end a recording; prepare fails when asked, as on an unsupported size. */
    static class Recorder extends MediaRecorder {
        /**
         * Only stop and release are logged, in call order, so a test can compare the whole list
         * against "[stop, release]".
         */
        final List<String> calls = new ArrayList<>();
        boolean failPrepare;

        /**
         * The exception is thrown before super.prepare, so the real prepare never runs when
         * failPrepare is set.
         */
        @Override public void prepare() throws IOException {
            if (failPrepare) {
                throw new IOException("prepare failed");
            }
            super.prepare();
        }
        /**
         * The call is logged before delegating, so it is counted even if super.stop throws.
         */
        @Override public void stop() { calls.add("stop"); super.stop(); }
        @Override public void release() { calls.add("release"); super.release(); }
    }

    /**
     * Kept in a field so a test can drive pause, stop, restart and destroy after open returns.
     */
    private ActivityController<PreviewActivity> controller;

    private PreviewActivity open(String actionList) throws InterruptedException {
        // The permission is granted before setup; with it denied, the activity asks for it and
        // opens no camera (see the last test).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.ACTION_LIST, actionList);
        controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity activity = controller.get();
        // onResume opens the camera on a thread of its own
        for (int i = 0; i < 100 && activity.mCamera == null; i++) {
            // Polls up to 100 times at 20 ms, about two seconds, before the assertion below fails
            // the test.
            Thread.sleep(20);
        }
        assertNotNull(activity.mCamera);
        return activity;
    }

    /** Presses record and lets the main looper run, which plays the face view's animation. */
    private static void recordAction(PreviewActivity activity) {
        long pressed = SystemClock.uptimeMillis();
        activity.btnRecord.performClick();
        // The button is already disabled before the looper runs, so the click handler disables it
        // at once.
        assertFalse(activity.btnRecord.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // Requires the looper run to advance the clock by at least FaceView.DURATION measured from
        // the press.
        assertTrue(SystemClock.uptimeMillis() - pressed >= FaceView.DURATION);
    }

    private static void assertRecordedFile(PreviewActivity activity) {
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File file = new File(shadow.getResultIntent().getStringExtra(PreviewActivity.FILE_NAME));
        // The name must be exactly fourteen digits followed by .mp4; the failure message shows the
        // actual name.
        assertTrue(file.getName(), file.getName().matches("\\d{14}\\.mp4"));
        assertTrue(file.exists());
    }

    @Test
    public void oneActionRecordsTwoSecondsThenFinishesWithTheFile() throws Exception {
        // The extra is a JSON object whose actionList value is a comma-separated string of action
        // codes.
        PreviewActivity activity = open("{\"actionList\":\"1\"}");
        // With one action the title carries no ordinal prefix; with two, each title gains one, as
        // in the two-action test.
        assertEquals("请眨眨眼", activity.tvTitle.getText().toString());
        Recorder recorder = new Recorder();
        // Swapped in after open and before the press, so the activity must read mRecorder when
        // recording starts.
        activity.mRecorder = recorder;

        recordAction(activity);
        assertRecordedFile(activity);
        // the file is finalised by stop before the recorder is released
        assertEquals("[stop, release]", recorder.calls.toString());
    }

    @Test
    public void recorderThatFailsToStartGivesNoFile() throws Exception {
        PreviewActivity activity = open("{\"actionList\":\"1\"}");
        Recorder recorder = new Recorder();
        recorder.failPrepare = true;
        activity.mRecorder = recorder;

        recordAction(activity);
        // A failed prepare still ends the activity, but with RESULT_CANCELED and no file.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void leavingWhileRecordingReleasesTheRecorder() throws Exception {
        PreviewActivity activity = open("{\"actionList\":\"1,2\"}");
        Recorder recorder = new Recorder();
        activity.mRecorder = recorder;
        // The looper is not run, so the recording is still in progress when the lifecycle calls
        // below end it.
        activity.btnRecord.performClick();

        controller.pause().stop().destroy();
        // Only release is required here; whether stop ran first is not checked.
        assertTrue(recorder.calls.contains("release"));
    }

    @Test
    public void cameraOpensOncePerVisibleStay() throws Exception {
        PreviewActivity activity = open("{\"actionList\":\"1\"}");
        Camera camera = activity.mCamera;
        // a dialog pauses and resumes without stopping
        controller.pause().resume();
        // The 300 ms wait lets any reopening thread run; getting the same Camera back shows that
        // pause and resume alone did not release it.
        Thread.sleep(300);
        assertSame(camera, activity.mCamera);

        // stopped before the reopening thread wakes
        controller.pause().stop().restart().resume().pause().stop();
        // After the final stop the camera must still be null once the wait is over, so stop has to
        // win over an open that is still pending.
        Thread.sleep(300);
        assertNull(activity.mCamera);
    }

    @Test
    public void surfaceChangeKeepsThePreviewRunning() throws Exception {
        PreviewActivity activity = open("{\"actionList\":\"1\"}");
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            // Overridden so that the activity is handed a real Surface object backed by a new
            // SurfaceTexture.
            @Override public Surface getSurface() { return new Surface(new SurfaceTexture(false)); }
        };
        activity.surfaceCallback.surfaceChanged(holder, PixelFormat.TRANSPARENT, 1080, 1440);
        assertTrue(shadowOf(activity.mCamera).isPreviewing());
    }

    @Test
    public void cameraWithoutPreviewSizesDoesNotCrash() throws Exception {
        PreviewActivity activity = open("{\"actionList\":\"1\"}");
        activity.mCamera.getParameters().remove("preview-size-values");
        // The camera is released and reopened so that openCamera reads parameters without a
        // preview-size list; it must then leave the preview stopped instead of throwing.
        activity.releaseCamera();
        // what onResume's thread runs
        activity.openCamera();
        assertFalse(shadowOf(activity.mCamera).isPreviewing());
    }

    @Test
    public void twoActionsPauseBetweenAndFinishAfterTheSecond() throws Exception {
        PreviewActivity activity = open("{\"actionList\":\"1,3\"}");
        assertEquals("动作一：请眨眨眼", activity.tvTitle.getText().toString());

        recordAction(activity);
        // After the first action the activity stays open, the title moves to the second action and
        // record is enabled again.
        assertFalse(activity.isFinishing());
        assertEquals("动作二：请点点头", activity.tvTitle.getText().toString());
        assertTrue(activity.btnRecord.isEnabled());

        recordAction(activity);
        assertRecordedFile(activity);
    }

    @Test
    public void withoutCameraPermissionItIsAskedAndRecordDoesNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.ACTION_LIST, "{\"actionList\":\"2\"}");
        // Only create runs, so onResume never opens a camera and the permission request is the
        // only visible effect.
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).create().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // no camera was opened, so record does nothing
        activity.btnRecord.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing record with no camera leaves the activity running.
        assertFalse(activity.isFinishing());
    }
}
