/*
 * One shared manager keeps the page's pending callback and chooser intent between the calls the
 * activity forwards. Both entry points store their callback and pass an intent to startChooser.
 * startChooser wraps the intent in a chooser and either asks for permission or starts it at once
 * through onRequestPermissionsResult. The activity must forward its permission answer to
 * onRequestPermissionsResult and its results to onActivityResult. onActivityResult hands the
 * picked Uri to whichever callback is stored, then clears it.
 */
package sdk.core.web.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Serves the page's file inputs: starts a chooser and hands the picked file, or null when the
 * pick was cancelled, to the page's callback. Asks for READ_EXTERNAL_STORAGE first when the app
 * lacks it; the chooser then waits for the answer.
 */
public class FileChooserManager {

    /**
     * The activity passes these request codes back; onActivityResult acts only on the chooser's
     * code, while the other marks the permission request.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 0x2001;
    public static final int REQUEST_CODE_READ_STORAGE = 0x2002;

    /**
     * Created on the first getInstance call; every page shares it, so a new pick replaces an
     * earlier unanswered callback.
     */
    private static FileChooserManager instance;

    /**
     * Callback for the array form; showFileChooser sets it, and it is cleared once answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Callback for the single-Uri form; openFileChooser sets it, and it is cleared once answered.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * The chooser waiting for the permission answer; it is nulled once started, so a repeated
     * answer starts nothing.
     */
    private Intent waitingChooser;

    public static FileChooserManager getInstance() {
        if (instance == null) {
            synchronized (FileChooserManager.class) {
                if (instance == null) {
                    instance = new FileChooserManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each call gets the activity it works through, so nothing of the page is kept here.
     */
    public void init(WebView webView, Context context) {
    }

    /**
     * 5.0及以上
     */
    public void showFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, Activity activity,
                                WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        startChooser(activity, fileChooserParams.createIntent());
    }

    /**
     * 5.0以下
     */
    public boolean openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, Activity activity) {
        this.uploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        startChooser(activity, intent);
        // Returns true even while the chooser still waits for permission.
        return true;
    }

    private void startChooser(Activity activity, Intent intent) {
        // A null title leaves the chooser's title to the system.
        waitingChooser = Intent.createChooser(intent, null);
        // When the permission is already held, the chooser starts at once through the same method
        // the permission answer uses.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_READ_STORAGE);
        } else {
            onRequestPermissionsResult(activity);
        }
    }

    /**
     * Starts the waiting chooser whatever the answer: newer systems' pickers need no grant.
     */
    public void onRequestPermissionsResult(Activity activity) {
        if (waitingChooser != null) {
            // The request code lets onActivityResult tell this result apart from others the
            // activity receives.
            activity.startActivityForResult(waitingChooser, REQUEST_CODE_FILE_CHOOSER);
            waitingChooser = null;
        }
    }

    /**
     * Returns true only for the chooser's own request.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER) {
            return false;
        }
        // A cancel, a failed pick or missing data all become null; for example, RESULT_CANCELED
        // with no intent gives null to either callback form.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (filePathCallback != null) {
            // The array form gets null, not an empty array, when nothing was picked; one picked
            // file becomes a one-element array.
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            // Clearing after answering means each stored callback is answered at most once.
            filePathCallback = null;
        }
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(uri);
            uploadMessage = null;
        }
        // Returns true even when no callback was stored, since the request code alone marks the
        // result as the chooser's.
        return true;
    }
}
