/*
 * Handles a notification message from the web page. It parses the JSON payload and passes its
 * action and params by reflection to JsBridgeInterfaceImp.notification. For the actions "record"
 * and "businessRes" it then also passes params to an optional OnNotification listener. The
 * callback function is never called, and each caught exception is only printed.
 */
package com.belretra.esignsdk.h5.handle;

import android.app.Activity;
import android.content.Context;

import com.belretra.esignsdk.h5.jsbridge.CallBackFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBridgeHandler implements BridgeHandler {

    public Activity mContext;
    /**
     * Null after the one-argument constructor, so the listener step below is skipped.
     */
    public OnNotification mNotification;

    public NotificationBridgeHandler(Activity context) {
        this.mContext = context;
    }

    public NotificationBridgeHandler(Activity context, OnNotification onNotification) {
        this.mContext = context;
        this.mNotification = onNotification;
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // optString returns "" for a missing key rather than null, so the null checks below
            // pass; e.g. {"action":"record"} ends in record("").
            String action = jsonObject.optString("action");
            String params = jsonObject.optString("params");
            // Forward the notification to the bridge implementation, looked up by reflection
            Class<?> cla = Class.forName("com.belretra.esignsdk.h5.jsbridge.JsBridgeInterfaceImp");
            Method method = cla.getDeclaredMethod("notification", Context.class, String.class, String.class);
            // A new instance is built on each call, which needs a public no-argument constructor;
            // if any reflective step throws, the listener below is skipped.
            method.invoke(cla.newInstance(), mContext, action, params);
            // Any other action stops after the reflective call.
            if ("record".equals(action) &&
                    (mNotification != null && params != null)) {
                mNotification.record(params);
            } else if ("businessRes".equals(action) &&
                    (mNotification != null && params != null)) {
                mNotification.businessResult(params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }


    }

    public interface OnNotification {

        void record(String params);

        void businessResult(String result);

        void backToFinish();
    }
}
