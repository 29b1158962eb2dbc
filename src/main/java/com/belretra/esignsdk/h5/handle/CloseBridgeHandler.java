/*
 * Ends the page's screen: whatever data the page sends, the handler ignores it and the callback,
 * and finishes the kept activity.
 */
package com.belretra.esignsdk.h5.handle;

import android.app.Activity;

import com.belretra.esignsdk.h5.jsbridge.CallBackFunction;

/**
 * The page asks to be closed: finishes its activity.
 */
public class CloseBridgeHandler implements BridgeHandler {
    public Activity mContext;

    public CloseBridgeHandler(Activity activity) {
        this.mContext = activity;
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        mContext.finish();
    }
}
