/*
 * Each call gets the context to act in, plus the action name and params string the page sent.
 */
package com.belretra.esignsdk.h5.base;

import android.content.Context;

/**
 * What the page's router and notification calls reach.
 */
public interface JsBridgeInterface {

    void router(Context context, String action, String params);

    void notification(Context context, String action, String params);
}
