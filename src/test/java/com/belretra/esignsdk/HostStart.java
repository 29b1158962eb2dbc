/*
 * Polls the main looper in 50 ms steps, up to 200 times, about 10 s: first for the verify answer,
 * then for either of the page's two views to become visible. If verify never answers, the run
 * stops after printing. The host opens the page whatever verify answers, so a run shows the page
 * both with and without a licence.
 */
package com.belretra.esignsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.belretra.esignsdk.h5.H5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a host app, played by Robolectric, that verifies its licence and opens the signing
 * page with the values given on the command line, then prints what came back. The default test
 * run leaves it out; README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    /** The host's own screen: init, verify, then open the page. */
    public static class HostActivity extends Activity {
        /**
         * Stays null until verify answers; start polls it.
         */
        String answer;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Values missing from the command line are passed as null.
            EsignSdk.getInstance().init(System.getProperty("appId"), System.getProperty("appSecret"));
            EsignSdk.getInstance().verify(this, new EsignSdk.ResultCallback() {
                @Override
                public void onSuccess() {
                    answer = "onSuccess";
                    EsignSdk.getInstance().startH5Activity(HostActivity.this, System.getProperty("url"));
                }

                @Override
                public void onFail() {
                    answer = "onFail";
                    // The page opens on failure too, so a run also shows how the page behaves
                    // without a valid licence.
                    EsignSdk.getInstance().startH5Activity(HostActivity.this, System.getProperty("url"));
                }
            });
        }
    }

    @Test
    public void start() throws InterruptedException {
        // setup runs create, start and resume, so onCreate's init and verify run here.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        for (int i = 0; i < 200 && host.answer == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("verify: " + host.answer);
        if (host.answer == null) {
            // Without an answer, no page was started, so there is nothing more to inspect.
            return;
        }
        // Robolectric records the page start instead of launching it, so the page is built from
        // the recorded intent.
        Intent opened = shadowOf(host).getNextStartedActivityForResult().intent;
        H5Activity page = Robolectric.buildActivity(H5Activity.class, opened).setup().get();
        View webView = page.findViewById(R.id.webview);
        View exception = page.findViewById(R.id.ll_exception);
        // The loop ends as soon as either view shows, or after 200 rounds.
        for (int i = 0; i < 200 && webView.getVisibility() != View.VISIBLE && exception.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("page opened with url: " + opened.getStringExtra("url"));
        // Prints null when the page never loaded a URL, as when it shows the exception view.
        System.out.println("page loaded: " + shadowOf((android.webkit.WebView) webView).getLastLoadedUrl());
        System.out.println("shows: " + (webView.getVisibility() == View.VISIBLE ? "web view"
                : exception.getVisibility() == View.VISIBLE ? "exception view" : "neither view"));
    }
}
