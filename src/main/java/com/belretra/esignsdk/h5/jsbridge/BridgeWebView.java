/*
 * Bridge in both directions between page and app. The constructors expose the view itself to
 * JavaScript under BRIDGE_NAME. Calls from the page are posted to the main looper and sent to the
 * handler registered under the given name. The three-argument callHandler runs a page function
 * through evaluateJavascript. Handler lookups happen inside the posted runnable, on the main
 * thread.
 */
package com.belretra.esignsdk.h5.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.belretra.esignsdk.h5.handle.BridgeHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A WebView whose page calls native handlers by name through window.AndroidBridge.callHandler,
 * and whose native side calls the page's functions by name.
 */
public class BridgeWebView extends WebView {

    public static final String BRIDGE_NAME = "AndroidBridge";

    /**
     * Maps a name to its handler; registering the same name again replaces the earlier handler.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /**
     * JavaScript-interface calls arrive on a WebView background thread, so dispatch is moved to
     * the main thread before handlers touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        addJavascriptInterface(this, BRIDGE_NAME);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(this, BRIDGE_NAME);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Called by the page; the handler runs on the UI thread. An unknown name is ignored.
     */
    @JavascriptInterface
    public void callHandler(final String handlerName, final String data) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BridgeHandler handler = handlers.get(handlerName);
                if (handler != null) {
                    // Whatever the handler passes to this callback is dropped; nothing goes back
                    // to the page from here.
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Calls the page's function handlerName with data as a string; its result goes to callback.
     */
    public void callHandler(String handlerName, String data, final CallBackFunction callback) {
        // JSONObject.quote makes data a quoted, escaped JavaScript string, so for data {"a":1} the
        // page function receives the text {"a":1} as a string, not an object. handlerName goes in
        // unquoted and must name a function the page can reach.
        evaluateJavascript(handlerName + "(" + JSONObject.quote(data) + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The callback may be null when no result is wanted; evaluateJavascript delivers
                // the value JSON-encoded.
                if (callback != null) {
                    callback.onCallBack(value);
                }
            }
        });
    }
}
