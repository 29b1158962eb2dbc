package com.belretra.esignsdk.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Robolectric's camera and MediaRecorder stand in for the device's. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    private PreviewActivity open(String actionList) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.ACTION_LIST, actionList);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // onResume opens the camera on a thread of its own
        for (int i = 0; i < 100 && activity.mCamera == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(activity.mCamera);
        return activity;
    }

    /** Presses record and lets the main looper run, which plays the face view's animation. */
    private static void recordAction(PreviewActivity activity) {
        long pressed = SystemClock.uptimeMillis();
        activity.btnRecord.performClick();
        assertFalse(activity.btnRecord.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SystemClock.uptimeMillis() - pressed >= FaceView.DURATION);
    }

    private static void assertRecordedFile(PreviewActivity activity) {
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File file = new File(shadow.getResultIntent().getStringExtra(PreviewActivity.FILE_NAME));
        assertTrue(file.getName(), file.getName().matches("\\d{14}\\.mp4"));
        assertTrue(file.exists());
    }

    @Test
    public void oneActionRecordsTwoSecondsThenFinishesWithTheFile() throws Exception {
        PreviewActivity activity = open("{\"actionList\":\"1\"}");
        assertEquals("请眨眨眼", activity.tvTitle.getText().toString());

        recordAction(activity);
        assertRecordedFile(activity);
    }

    @Test
    public void twoActionsPauseBetweenAndFinishAfterTheSecond() throws Exception {
        PreviewActivity activity = open("{\"actionList\":\"1,3\"}");
        assertEquals("动作一：请眨眨眼", activity.tvTitle.getText().toString());

        recordAction(activity);
        assertFalse(activity.isFinishing());
        assertEquals("动作二：请点点头", activity.tvTitle.getText().toString());
        assertTrue(activity.btnRecord.isEnabled());

        recordAction(activity);
        assertRecordedFile(activity);
    }

    @Test
    public void withoutCameraPermissionItIsAsked() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra(PreviewActivity.ACTION_LIST, "{\"actionList\":\"2\"}");
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).create().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
