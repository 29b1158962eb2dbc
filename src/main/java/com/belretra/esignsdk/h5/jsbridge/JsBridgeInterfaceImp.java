package com.belretra.esignsdk.h5.jsbridge;

import android.content.Context;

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
}
