/*
 * BridgeWebView looks handlers up by name and runs them on the UI thread.
 */
package com.belretra.esignsdk.h5.handle;

import com.belretra.esignsdk.h5.jsbridge.CallBackFunction;

/**
 * Serves one named call of the page; data is what the page sent.
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
