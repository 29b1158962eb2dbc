/*
 * Robolectric tests of the signing page as a host drives it. Each test opens H5Activity through
 * EsignSdk.startH5Activity with a secret that is no licence, so the page shows its exception view,
 * and destroys the page afterwards. Tests then act as the page would, calling the bridge by name
 * through the JavaScript interface or asking the web view client about URLs. They check what the
 * activity starts, finishes, returns or evaluates. File-picking tests drive the web chrome client
 * and feed results back through receiveResult, which reaches the activity's onActivityResult.
 */
package com.belretra.esignsdk.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.belretra.esignsdk.EsignSdk;
import com.belretra.esignsdk.R;
import com.belretra.esignsdk.data.AuthEvent;
import com.belretra.esignsdk.h5.jsbridge.BridgeWebView;
import com.belretra.esignsdk.video.PreviewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {

    /**
     * The page address the host passes in; the tests only compare it as text.
     */
    private static final String URL = "https://sign.example.test/page";

    /** The host's EventBus subscriber. */
    public static class Host {
        final List<String> results = new ArrayList<>();

        /**
         * EventBus's default thread mode delivers on the posting thread, so results fill in during
         * pageCalls.
         */
        @Subscribe
        public void onAuth(AuthEvent event) {
            results.add(event.getResult());
        }
    }

    private ActivityController<H5Activity> controller;
    private H5Activity page;
    private BridgeWebView webView;

    /** The host starts the page as EsignSdk's users do; no licence key exists here. */
    @Before
    public void openPage() {
        // Clears the shared SDK so an earlier test's init cannot leak in.
        EsignSdk.instance = null;
        EsignSdk.getInstance().init("app-0001", "not-a-licence");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EsignSdk.getInstance().startH5Activity(host, URL);
        // Robolectric records the start instead of launching, so the intent is taken from the host
        // and used to build the page.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The page must be started with EsignSdk's request code so the host can recognise its
        // result.
        assertEquals(EsignSdk.REQUEST_CODE_H5, started.requestCode);
        // setup runs create, start and resume, the same path a real launch takes.
        controller = Robolectric.buildActivity(H5Activity.class, started.intent).setup();
        page = controller.get();
        webView = page.findViewById(R.id.webview);
    }

    @After
    public void closePage() {
        // Destroying each page keeps it from outliving its test.
        controller.destroy();
    }

    /** Calls a native handler as the page does, through the web view's JavaScript interface. */
    private void pageCalls(String handlerName, String data) {
        // The object registered under BRIDGE_NAME is the view itself, so calling it here does what
        // window.AndroidBridge.callHandler does from JavaScript.
        BridgeWebView bridge = (BridgeWebView) shadowOf(webView).getJavascriptInterface(BridgeWebView.BRIDGE_NAME);
        bridge.callHandler(handlerName, data);
        // callHandler only posts the handler, so the main looper is idled to run it before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutLicenceTheExceptionViewShowsAndNothingLoads() {
        // The URL reached the page through the intent's url extra.
        assertEquals(URL, page.getIntent().getStringExtra("url"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_exception).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // Without a licence, nothing was ever loaded into the web view.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void hostClosesThePage() {
        // The host can close the page through the SDK, without any call from the page.
        EsignSdk.getInstance().finishH5Activity();
        assertTrue(page.isFinishing());
    }

    @Test
    public void notificationRecordsOrReportsToHost() {
        Host listener = new Host();
        EventBus.getDefault().register(listener);
        try {
            // Data that is not JSON is dropped: nothing starts and the host hears nothing.
            pageCalls("notification", "not json");
            assertNull(shadowOf(page).getNextStartedActivityForResult());
            assertTrue(listener.results.isEmpty());

            // businessRes hands its params string to the host unchanged, as the result of an
            // AuthEvent.
            pageCalls("notification", "{\"action\":\"businessRes\",\"params\":\"{\\\"status\\\":1}\"}");
            assertEquals("[{\"status\":1}]", listener.results.toString());

            // record opens PreviewActivity with the params string as the actionList extra and
            // request code 18.
            pageCalls("notification", "{\"action\":\"record\",\"params\":\"{\\\"actionList\\\":\\\"1,2\\\"}\"}");
            ShadowActivity.IntentForResult preview = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(PreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
            assertEquals("{\"actionList\":\"1,2\"}", preview.intent.getStringExtra("actionList"));
            assertEquals(18, preview.requestCode);
        } finally {
            // The default bus is shared, so unregistering in finally keeps this listener out of
            // later tests.
            EventBus.getDefault().unregister(listener);
        }
    }

    @Test
    public void closeFromThePageFinishes() {
        // close finishes the page at once, with no answer sent to the page.
        pageCalls("close", "{}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void recordedVideoGoesToThePage() throws Exception {
        // Calling the record handler directly gives the same preview start as a notification with
        // action record.
        pageCalls("record", "{\"action\":\"record\",\"params\":\"{\\\"actionList\\\":\\\"2\\\"}\"}");
        ShadowActivity.IntentForResult preview = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals("{\"actionList\":\"2\"}", preview.intent.getStringExtra("actionList"));
        assertEquals(18, preview.requestCode);

        // The preview's result names a file in the page's external files dir, holding known bytes
        // to compare against.
        File video = new File(page.getExternalFilesDir(null), "20260101120000.mp4");
        byte[] bytes = "ftypmp42 video bytes!?".getBytes(StandardCharsets.UTF_8);
        Files.write(video.toPath(), bytes);
        // Passing the same intent back routes the result to the page's onActivityResult with
        // request code 18.
        shadowOf(page).receiveResult(preview.intent, Activity.RESULT_OK,
                new Intent().putExtra("fileName", video.getAbsolutePath()));

        // The page receives the video through a call to its getRecordFile function, with one
        // string argument.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("getRecordFile(") && script.endsWith(")"));
        // The argument is a quoted JavaScript string; JSONTokener unquotes it back to the JSON
        // text the page gets, whose file field holds the video.
        String data = (String) new JSONTokener(script.substring("getRecordFile(".length(), script.length() - 1)).nextValue();
        // The whole file is sent as a data URL of type video/mp4, carrying the standard Base64 of
        // its bytes.
        assertEquals("data:video/mp4;base64," + Base64.getEncoder().encodeToString(bytes),
                new JSONObject(data).getString("file"));
        // Once the video is sent, the page deletes the recording.
        assertFalse(video.exists());
    }

    @Test
    public void urlRules() {
        // shouldOverrideUrlLoading is called directly with the String overload, as the web view
        // would call it.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An ordinary https address is loaded by the page into the same web view, and true says
        // the client handled it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://sign.example.test/next"));
        assertEquals("https://sign.example.test/next", shadowOf(webView).getLastLoadedUrl());
        // The status=false form of this callback leaves the page open.
        client.shouldOverrideUrlLoading(webView, "js://tsignRealBack?status=false");
        assertFalse(page.isFinishing());

        // Two history entries leave one step to go back.
        shadowOf(webView).pushEntryToHistory("https://sign.example.test/a");
        shadowOf(webView).pushEntryToHistory("https://sign.example.test/b");
        // This scheme is not loaded: the client returns false and shows a dialog instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?appId=1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Clicking the button labelled 确定 closes the dialog and steps back once in history rather
        // than finishing the page.
        findButton(dialog.getWindow().getDecorView(), "确定").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // Each of these callbacks finishes the page; each gets its own fresh page, so one finish
        // cannot hide another.
        String[] callbacks = {
                "jsbridge://signCallback?signResult=true",
                "js://tsignRealBack?status=true",
                "esign://demo/realBack?status=true",
                "esign://demo/signBack?tsignCode=0"};
        for (String url : callbacks) {
            assertTrue(url, navigateOtherPage(url).isFinishing());
        }
    }

    /** Opens another page and lets it navigate to url; returns it after its destroy. */
    private H5Activity navigateOtherPage(String url) {
        // Built from the same intent, so this page has no licence either.
        ActivityController<H5Activity> other = Robolectric.buildActivity(H5Activity.class, page.getIntent()).setup();
        BridgeWebView otherView = other.get().findViewById(R.id.webview);
        assertTrue(url, shadowOf(otherView).getWebViewClient().shouldOverrideUrlLoading(otherView, url));
        other.destroy();
        return other.get();
    }

    @Test
    public void signBackGivesTheHostTheSignResult() {
        // Both sign callbacks are tried: tsignCode=0 and signResult=false.
        String[] urls = {"esign://demo/signBack?tsignCode=0", "jsbridge://signCallback?signResult=false"};
        for (String url : urls) {
            ShadowActivity other = shadowOf(navigateOtherPage(url));
            // Each sign callback returns RESULT_OK, whatever the outcome.
            assertEquals(url, Activity.RESULT_OK, other.getResultCode());
            // signResult is true only for tsignCode=0. The default passed is the opposite of the
            // expected value, so a missing extra fails: for the =0 URL it expects true with
            // default false, and for signResult=false it expects false with default true.
            assertEquals(url, url.endsWith("=0"), other.getResultIntent().getBooleanExtra("signResult", !url.endsWith("=0")));
        }
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        shadowOf(webView).pushEntryToHistory("https://sign.example.test/a");
        shadowOf(webView).pushEntryToHistory("https://sign.example.test/b");
        // The back control steps back in web history while there is history to go back to.
        page.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // After one step back no history is left, so the back key finishes the page.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    /** The page's file input, as the web view describes it. */
    static class ImageInput extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /**
     * Checks that the started activity is a chooser wrapping GET_CONTENT with the expected type,
     * and returns it for receiveResult.
     */
    private ShadowActivity.IntentForResult startedChooser(String type) {
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals(type, inner.getType());
        return chooser;
    }

    @Test
    public void pickedFileReachesThePage() {
        // With the permission granted, the chooser starts at once.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<Uri[]> picked = new ArrayList<>();
        // The callback appends each answer to picked, so picked.get(0) is the first one.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, new ImageInput());
        ShadowActivity.IntentForResult chooser = startedChooser("image/*");

        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // One picked Uri reaches the array callback as a one-element array.
        assertEquals("[" + uri + "]", Arrays.toString(picked.get(0)));
    }

    @Test
    public void cancelledPickGivesTheOlderInputNull() {
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<Uri> picked = new ArrayList<>();
        // The single-Uri form is called on the page's own client class, hence the cast.
        H5Activity.H5FaceWebChromeClient client = (H5Activity.H5FaceWebChromeClient) shadowOf(webView).getWebChromeClient();
        client.openFileChooser(picked::add, "video/*", "camera");
        ShadowActivity.IntentForResult chooser = startedChooser("video/*");

        // A cancel with no data gives the callback a single null, not an empty list.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList((Uri) null), picked);
    }

    @Test
    public void storagePermissionIsAskedBeforeTheChooser() {
        // With the permission denied, the page asks before any chooser starts.
        shadowOf(page.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { }, new ImageInput());
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // Robolectric records the permission request as a started activity, so it comes off the
        // queue before the chooser.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(page).getNextStartedActivityForResult().intent.getAction());

        // Even a denied answer starts the chooser, since the manager starts it whatever the
        // result.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        startedChooser("image/*");
    }

    /**
     * Searches the view tree depth-first for a Button with the given text, returning null if none
     * matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
