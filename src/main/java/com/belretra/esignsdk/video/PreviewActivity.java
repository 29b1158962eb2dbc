/*
 * Records a face video of one or more requested actions and returns the saved file's name as the
 * activity result. Action codes come from a JSON extra. Each record-button press starts or resumes
 * the MediaRecorder and plays the face animation, and FaceAnimationCallback reacts to the
 * animation's end. isReady and isPause carry the cycle, which runs startRecord, then pauseRecord
 * and resumeRecord between actions, then finishRecord. The camera opens on a worker thread after
 * each resume and previews on a SurfaceView whose callback restarts the preview. It is released on
 * stop, on surface loss and on finish.
 */
package com.belretra.esignsdk.video;

import app.util.CodeTextMapper;
import app.util.FileUtil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretra.esignsdk.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity extends AppCompatActivity {

    public static final int REQUEST_CODE_SDK = 18;

    /**
     * Result extra key holding the saved video's file name.
     */
    public static final String FILE_NAME = "fileName";
    /**
     * Intent extra key holding a JSON object whose actionList field is a comma-separated list of
     * action codes.
     */
    public static final String ACTION_LIST = "actionList";
    /**
     * With exactly ACTION_COUNT_1 actions, the first animation end finishes recording instead of
     * pausing.
     */
    public static final int ACTION_COUNT_1 = 1;
    public static final int ACTION_COUNT_2 = 2;

    public Camera mCamera;
    public byte[] previewCallBackByte = new byte[400];
    public SurfaceView mPreviewSurface;
    public SurfaceHolder surfaceHolder;
    public FaceView mFaceView;
    public MediaRecorder mRecorder;
    public File mSaveDir;
    public File mTakeVideo;

    public Button btnRecord;
    public TextView tvTitle, tvTip;

    /**
     * True while the recorder is not capturing, either before start or while paused. Start flips it
     * once the recorder has started; pause, resume and finish flip it even when the recorder call
     * itself failed.
     */
    public boolean isPause = true;
    /**
     * True before the first clip and again after finishing. pauseRecord clears it, so the next
     * press resumes instead of starting, and the next animation end finishes.
     */
    public boolean isReady = true;
    /** Set by onStop, cleared by onResume; the camera is opened only while it is false. */
    public boolean isStopped;
    public static long lastClickTime;

    /**
     * Parsed action codes: index 0 is the first action and index 1 the second.
     */
    public String[] actions = new String[0];

    /**
     * Added to the preview surface's holder in initViews.
     */
    public SurfaceHolder.Callback surfaceCallback = new PreviewSurfaceCallback(this);

    private static final String PREVIEW_ACTIVITY_TAG = "Previewctivity";

    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);
        // Must run before loadActions, which writes text into the views that initViews looks up.
        initViews();
        loadActions();
        requestCameraPermission();

        mSaveDir = getExternalFilesDir(null);
        if (!mSaveDir.exists()) {
            mSaveDir.mkdirs();
        }
        Log.e("test", mSaveDir.getAbsolutePath());
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop releases the camera, so it is reopened on every resume, on a background thread
        // after a 50 ms sleep, unless it is still open or the activity stopped meanwhile.
        isStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // This monitor is the one releaseCamera's synchronized method holds, so opening
                // and releasing cannot interleave.
                synchronized (PreviewActivity.this) {
                    if (!isStopped && mCamera == null) {
                        openCamera();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Set before releasing, so a still-sleeping open thread from onResume skips opening.
        isStopped = true;
        releaseCamera();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A recording left unfinished holds the encoder and its output file.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        super.onDestroy();
    }

    /**
     * Only acts while isPause is true and the camera is open. MediaRecorder needs its setters in
     * this order: camera, sources, output format, then encoder, size and bit rate.
     */
    public void startRecord() {
        Log.e("test", "startRecord");
        if (!isPause || mCamera == null) {
            return;
        }
        if (null == mRecorder) {
            mRecorder = new MediaRecorder();
        } else {
            mRecorder.reset();
        }
        // The recorder can only take the camera once it is unlocked; finishRecord and
        // releaseCamera lock it again.
        mCamera.unlock();
        mRecorder.setCamera(mCamera);
        mRecorder.setOrientationHint(270);
        mRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setVideoSize(640, 480);
        // Six bits per pixel of a 640x480 frame: 6 * 640 * 480 = 1,843,200 bits per second.
        mRecorder.setVideoEncodingBitRate(6 * 640 * 480);
        try {
            // mTakeVideo is assigned before createNewFile, so a failed create still leaves a path
            // for setOutputFile.
            mTakeVideo = new File(getExternalFilesDir(null), System.currentTimeMillis() + ".mp4");
            mTakeVideo.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mTakeVideo != null) {
            mRecorder.setOutputFile(mTakeVideo.getAbsolutePath());
        }
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is recorded, so the activity ends without a file (RESULT_CANCELED).
            mRecorder.release();
            mRecorder = null;
            finish();
            return;
        }
        // Reached only after start succeeds; isPause was true, so it becomes false.
        isPause = !isPause;
    }

    @SuppressLint("NewApi")
    public void pauseRecord() {
        Log.e("test", "pauseRecord--" + isPause);

        if (null == mRecorder) {
            return;
        }
        try {
            mRecorder.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mFaceView.reset();
        isReady = false;
        // A toggle rather than an assignment, so it relies on recording running (isPause false)
        // when called.
        isPause = !isPause;
    }

    public void finishRecord() {
        Log.e("test", "finishRecord--" + isPause);
        if (null == mRecorder) {
            return;
        }
        // stop is called only while capturing; otherwise the recorder goes straight to reset.
        if (!isPause) {
            try {
                mRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mRecorder.reset();
        mRecorder.release();
        mRecorder = null;
        // Relocks the camera that startRecord unlocked for the recorder.
        if (mCamera != null) {
            mCamera.lock();
        }
        // The name returned by FileUtil.moveVideoFile is what the caller receives under FILE_NAME.
        // The recording at mTakeVideo's path is deleted afterward.
        String fileName = FileUtil.moveVideoFile(this, mTakeVideo);

        Log.e("test", "=====录制完成，已保存=====" + fileName);
        mFaceView.reset();

        isReady = true;
        isPause = !isPause;

        Intent intent = new Intent();
        intent.putExtra(FILE_NAME, fileName);
        setResult(RESULT_OK, intent);

        FileUtil.deleteFile(mTakeVideo.getPath());

        releaseCamera();
        finish();
    }

    /**
     * 设置连续自动对焦模式
     */
    public boolean enableContinuousFocus() {
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters mParams = mCamera.getParameters();
        List<String> supportedFocus = mParams.getSupportedFocusModes();
        String focus = "";
        // Prefers continuous-picture focus and falls back to continuous-video. If neither is
        // listed, the parameters stay untouched and the method returns false.
        if (supportedFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            focus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (supportedFocus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            focus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        }

        if (!focus.equals("")) {
            mParams.setFocusMode(focus);
            mCamera.setParameters(mParams);
            return true;
        }
        return false;
    }

    public final void initViews() {
        RelativeLayout rootView = findViewById(R.id.cl_root);
        mFaceView = findViewById(R.id.fv_title);
        mFaceView.setOnAnimatorFinishListener(new FaceAnimationCallback(this));

        mPreviewSurface = new SurfaceView(this);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // The surface is the screen width wide and 4/3 of it tall; a 1080-pixel-wide screen gives
        // 1080 * 4 / 3 = 1440. It is then scaled to 55% and moved up 10 pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, 4 * width / 3);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mPreviewSurface.setLayoutParams(params);
        mPreviewSurface.setScaleX(0.55f);
        mPreviewSurface.setScaleY(0.55f);
        mPreviewSurface.setY(-10);

        // Index 0 places the preview beneath the layout's other children.
        rootView.addView(mPreviewSurface, 0);
        surfaceHolder = mPreviewSurface.getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.addCallback(surfaceCallback);

        tvTitle = findViewById(R.id.tv_title);
        tvTip = findViewById(R.id.tv_tip);

        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stays disabled until ActionTwoRunnable enables it for the second action.
                btnRecord.setEnabled(false);
                lastClickTime = System.currentTimeMillis();
                // isReady true means no clip has been recorded yet, so recording starts; false
                // means it is paused after the first action, so it resumes.
                if (isReady) {
                    startRecord();
                } else {
                    resumeRecord();
                }
                //开始播放动画
                mFaceView.start();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public final void loadActions(){
        String json = getIntent().getStringExtra(ACTION_LIST);
        Log.e("test",json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // A parse failure or a missing field throws JSONException and leaves actions as the
            // empty array.
            String actionList = jsonObject.getString("actionList");
            if (actionList != null) {
                actions = actionList.split(",");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (actions != null) {
            // Exactly one action gets the plain labels. Any other count is labelled as the first
            // step of a sequence.
            if (actions.length == ACTION_COUNT_1) {
                btnRecord.setText("开始录制动作");
                tvTitle.setText("请"+CodeTextMapper.getText(actions[0]));
                tvTip.setText("录制时长：2s");
            } else {
                tvTitle.setText("动作一：请"+CodeTextMapper.getText(actions[0]));
                tvTip.setText("录制时长：2s");
                btnRecord.setText("开始录制动作一");
            }
        }
    }

    /**
     * Requests CAMERA with request code 1 when it is not yet granted; otherwise it only logs.
     */
    public final void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, 1);
        } else {
            Log.i(PREVIEW_ACTIVITY_TAG, "权限申请ok");
        }
    }

    public final void startPreview(SurfaceHolder mHolder, int w, int h) {
        try {
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            Camera.Parameters mParams = mCamera.getParameters();
            int width = getWindowManager().getDefaultDisplay().getWidth();
            // Asks for a size 4/3 of the screen width wide and the screen width high, matching the
            // surface turned by the 90-degree display orientation. A 1080 screen asks for 1440 x
            // 1080.
            Camera.Size previewSize = findPreviewSize(4 * width / 3, width);
            mParams.setPreviewSize(previewSize.width, previewSize.height);
            mCamera.setParameters(mParams);
            // 设置连续对焦
            enableContinuousFocus();
            mCamera.startPreview();
        } catch (Exception e) {
            Log.d(PREVIEW_ACTIVITY_TAG, "Error starting camera preview: " + e.getMessage());
        }

    }

    /**
     * Among sizes whose width/height ratio is within 0.1 of the target's, it picks the one whose
     * width is nearest the target width. If none is near the ratio, it picks the nearest width of
     * any ratio, and ties keep the earlier size. For a 1440x1080 target (1.333), 1280x960
     * qualifies but 1920x1080 (1.778) is skipped. It returns null only when the camera lists no
     * sizes.
     */
    public final Camera.Size findPreviewSize(int width, int height) {
        Log.e("test", width + " -- " + " " + height);
        Camera.Parameters parameters = mCamera.getParameters();
        double tor = Double.MAX_VALUE;
        Camera.Size size = null;
        double targetRatio = ((double) width) / height;
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        if (supportedPreviewSizes == null) {
            return null;
        }
        for (Camera.Size previewSize : supportedPreviewSizes) {
            double ratio = (double) previewSize.width / previewSize.height;
            if (Math.abs(ratio - targetRatio) > 0.1) {
                continue;
            }
            if (Math.abs(previewSize.width - width) < tor) {
                tor = Math.abs(previewSize.width - width);
                size = previewSize;
            }
        }

        if (size == null) {
            tor = Double.MAX_VALUE;
            for (Camera.Size previewSize : supportedPreviewSizes) {
                if (Math.abs(previewSize.width - width) < tor) {
                    tor = Math.abs(previewSize.width - width);
                    size = previewSize;
                }
            }
        }
        return size;
    }


    /**
     * Opens camera id CAMERA_FACING_FRONT when more than one camera exists, else
     * CAMERA_FACING_BACK. It runs on the onResume thread under the activity's lock.
     */
    public final void openCamera() {
        try {
            if (Camera.getNumberOfCameras() > 1) {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            }

            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFrameRate(30);
            parameters.setZoom(0);
            int width = getWindowManager().getDefaultDisplay().getWidth();
            Camera.Size size = findPreviewSize(4 * width / 3, width);
            parameters.setPreviewSize(size.width, size.height);
            mCamera.setParameters(parameters);
            enableContinuousFocus();
            mCamera.setDisplayOrientation(90);
            mCamera.addCallbackBuffer(previewCallBackByte);
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public final void resumeRecord() {
        Log.e("test", "reRecord--" + isPause);
        if (isPause) {
            try {
                mRecorder.resume();
            } catch (Exception e) {
                e.printStackTrace();
            }
            isPause = !isPause;
        }
    }


    /**
     * Runs from onStop, finishRecord and surface loss. It relocks the camera in case the recorder
     * unlocked it, then sets mCamera to null so that onResume's thread can open it again.
     */
    public final synchronized void releaseCamera() {
        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.lock();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
