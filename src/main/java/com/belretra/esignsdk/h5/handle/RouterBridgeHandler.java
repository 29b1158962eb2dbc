/*
 * Turns a page's router call into a native one. The data is parsed as JSON with action and params
 * fields, then the router method of JsBridgeInterfaceImp is found and invoked on a fresh instance,
 * with the kept activity as context.
 */
package com.belretra.esignsdk.h5.handle;

import android.app.Activity;
import android.content.Context;

import com.belretra.esignsdk.h5.jsbridge.CallBackFunction;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards router calls to the bridge implementation by reflection; failures are logged.
 */
public class RouterBridgeHandler implements BridgeHandler {
    public Activity mContext;

    public RouterBridgeHandler(Activity activity) {
        this.mContext = activity;
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String action = jsonObject.optString("action");
            String params = jsonObject.optString("params");
            Class<?> cla = Class.forName("com.belretra.esignsdk.h5.jsbridge.JsBridgeInterfaceImp");
            Method method = cla.getDeclaredMethod("router", Context.class, String.class, String.class);
            // newInstance needs a public no-argument constructor; each call builds a new instance,
            // so no state carries over between calls.
            method.invoke(cla.newInstance(), mContext, action, params);
        } catch (JSONException | ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }
}
