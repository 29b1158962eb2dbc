package com.belretra.esignsdk.h5.jsbridge;

import android.content.Context;

import com.belretra.esignsdk.h5.H5Activity;
import com.belretra.esignsdk.h5.base.JsBridgeInterface;

/**
 * Handlers look up this class by name, so renaming it only logs errors.
 */
public class JsBridgeInterfaceImp implements JsBridgeInterface {
    @Override
    public void router(Context context, String action, String params) {
    }

    @Override
    public void notification(Context context, String action, String params) {

    }

    /**
     * Opens the recording screen with params as its action list; the video reaches the page
     * through H5Activity's result for request 18.
     */
    public void getRecordFile(Context context, String action, String params) {
        ((H5Activity) context).recordVideo(params);
    }
}
