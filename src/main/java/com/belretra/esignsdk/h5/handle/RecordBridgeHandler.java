/*
 * Handles a record request from the web page. It parses the JSON payload and passes its action and
 * params by reflection to JsBridgeInterfaceImp.getRecordFile, which casts the context to
 * H5Activity and starts video recording with params. Failures are only printed, and the callback
 * function is never called.
 */
package com.belretra.esignsdk.h5.handle;

import android.app.Activity;
import android.content.Context;

import com.belretra.esignsdk.h5.jsbridge.CallBackFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordBridgeHandler implements BridgeHandler {
    /**
     * Must be an H5Activity, because getRecordFile casts it; otherwise the ClassCastException
     * arrives wrapped in InvocationTargetException and is only printed.
     */
    public Activity mContext;
    public OnNotification mNotification;

    public RecordBridgeHandler(Activity activity) {
        this.mContext = activity;
    }

    public RecordBridgeHandler(Activity activity, OnNotification notification) {
        this.mContext = activity;
        this.mNotification = notification;
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String action = jsonObject.optString("action");
            // A missing key yields "" rather than null, so recording still starts with empty
            // params.
            String params = jsonObject.optString("params");
            // Forward the request to the bridge implementation, looked up by reflection
            Class<?> cla = Class.forName("com.belretra.esignsdk.h5.jsbridge.JsBridgeInterfaceImp");
            Method method = cla.getDeclaredMethod("getRecordFile", Context.class, String.class, String.class);
            method.invoke(cla.newInstance(), mContext, action, params);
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
        void backToFinish();
    }

}
