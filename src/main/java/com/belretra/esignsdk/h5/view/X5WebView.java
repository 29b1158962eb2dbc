/*
 * Adds nothing to BridgeWebView: both constructors pass straight through, so this view gets the
 * same JavaScript bridge.
 */
package com.belretra.esignsdk.h5.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belretra.esignsdk.h5.jsbridge.BridgeWebView;

/**
 * The web view of the signing page.
 */
public class X5WebView extends BridgeWebView {

    public X5WebView(Context context) {
        super(context);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
