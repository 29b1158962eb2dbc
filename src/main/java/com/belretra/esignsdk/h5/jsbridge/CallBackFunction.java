/*
 * Gets evaluateJavascript's result from BridgeWebView, or a handler's answer.
 */
package com.belretra.esignsdk.h5.jsbridge;

/**
 * Receives the answer of a bridge call.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
