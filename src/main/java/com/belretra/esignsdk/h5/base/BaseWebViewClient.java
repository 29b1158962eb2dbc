/*
 * Base for the bridge web view's clients; it keeps the hosting activity so subclasses can act on
 * the screen showing the page.
 */
package com.belretra.esignsdk.h5.base;

import android.app.Activity;
import android.webkit.WebViewClient;

import com.belretra.esignsdk.h5.jsbridge.BridgeWebView;

public class BaseWebViewClient extends WebViewClient {

    protected Activity mActivity;

    public BaseWebViewClient(Activity activity, BridgeWebView webView) {
        this.mActivity = activity;
    }
}
