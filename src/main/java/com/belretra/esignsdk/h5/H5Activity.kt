package com.belretra.esignsdk.h5

import app.util.Base64Util
import sdk.core.web.util.FileChooserManager
import app.util.FileUtil

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.belretra.base.base.BaseActivity
import com.belretra.esignsdk.EsignSdk
import com.belretra.esignsdk.R
import com.belretra.esignsdk.data.AuthEvent
import com.belretra.esignsdk.data.CloseEvent
import com.belretra.esignsdk.h5.base.BaseWebViewClient
import com.belretra.esignsdk.h5.handle.CloseBridgeHandler
import com.belretra.esignsdk.h5.handle.NotificationBridgeHandler
import com.belretra.esignsdk.h5.handle.RecordBridgeHandler
import com.belretra.esignsdk.h5.handle.RouterBridgeHandler
import com.belretra.esignsdk.h5.jsbridge.BridgeWebView
import com.belretra.esignsdk.h5.view.CustomDialog
import com.belretra.esignsdk.h5.view.X5WebView
import com.belretra.esignsdk.video.PreviewActivity

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * Hosts the e-sign web flow. initView configures the web view and its bridge handlers, then loads
 * a page only once EsignSdk.verify succeeds. The page reports back through the named bridge
 * handlers or through custom-scheme URLs caught by MyWebViewClient. The activity then finishes, in
 * some cases with a signResult extra for whoever called startActivity.
 */
class H5Activity : BaseActivity(), View.OnClickListener {

    /**
     * The nested client classes hold no reference to the activity instance, so they reach it only
     * through these companion fields; initView must run before those classes touch mWebView,
     * mTitle or curContext.
     */
    companion object {

        val URL = "url"
        /**
         * Name of the page-side bridge handler that uploadFile calls with the recorded video.
         */
        val H5_FUNC = "getRecordFile"
        /**
         * Prefix that turns the Base64 text into a data URI, e.g. "AAAA" becomes
         * "data:video/mp4;base64,AAAA".
         */
        val ENCODE_TITLE = "data:video/mp4;base64,"
        /**
         * Each initView overwrites these with the newest activity's views, so the dialog button
         * and the chrome client always act on the latest instance.
         */
        private var mWebView: X5WebView? = null
        private var mTitle: TextView? = null
        /**
         * The nested clients cast this back with as?, so a null value or a non-H5Activity Context
         * turns their setResult and finish calls into no-ops.
         */
        var curContext: Context? = null

        /**
         * MyWebViewClient treats URLs starting with these prefixes as callbacks and never loads
         * them.
         */
        val SCHEMA_REAL = "esign://demo/realBack"
        val SCHEMA_SIGN = "esign://demo/signBack"

        /**
         * Callers receive the outcome in their own onActivityResult under
         * EsignSdk.REQUEST_CODE_H5.
         */
        @JvmStatic
        fun startActivity(context: Activity, url: String) {
            val intent = Intent(context, H5Activity::class.java)
            intent.putExtra(URL, url)
            context.startActivityForResult(intent, EsignSdk.REQUEST_CODE_H5)
        }
    }

    var rlTitle: RelativeLayout? = null
    private var llException: LinearLayout? = null
    private var mBack: ImageView? = null
    private var mClose: TextView? = null

    override fun setNoTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    override fun layoutId(): Int = R.layout.activity_h5

    /**
     * Views and curContext are set first, then settings and handlers, so that nothing is loaded
     * before the bridge exists.
     */
    override fun initView() {
        curContext = this
        mWebView = findViewById(R.id.webview)
        llException = findViewById(R.id.ll_exception)
        mTitle = findViewById(R.id.tv_title)
        rlTitle = findViewById(R.id.rl_title)
        mBack = findViewById(R.id.back)
        mBack?.setOnClickListener(this)
        mClose = findViewById(R.id.close)
        mClose?.setOnClickListener(this);


        // The !! throws if the layout has no R.id.webview.
        val mSettings = mWebView!!.settings
        mSettings.javaScriptEnabled = true
        mSettings.domStorageEnabled = true
        // 1024 * 1024 * 8 = 8,388,608 bytes.
        mSettings.setAppCacheMaxSize((1024 * 1024 * 8).toLong())
        mSettings.useWideViewPort = true
        mSettings.loadWithOverviewMode = true
        mSettings.allowFileAccess = true // 设置允许访问文件数据
        //开启缓存
        mSettings.setAppCacheEnabled(true)
        //设置缓存路径
        val appCacheDir = application.cacheDir.absolutePath
        mSettings.setAppCachePath(appCacheDir)
        //开启存储
        mSettings.databaseEnabled = true
        //缓存模式
        mSettings.cacheMode = WebSettings.LOAD_NO_CACHE //不使用缓存
        mSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows the app's debuggable flag, so it is enabled only for
            // debuggable builds.
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }
        setJSBridge()
        // The chrome client, onActivityResult and onRequestPermissionsResult all forward to this
        // manager, so it must be initialised with the web view first.
        FileChooserManager.getInstance().init(mWebView, applicationContext)
        // Verification gates loading. On success the web view is shown and processExtraData loads
        // a URL. On failure the exception layout replaces the web view and nothing is loaded.
        EsignSdk.getInstance().verify(this, object : EsignSdk.ResultCallback {

            override fun onSuccess() {
                mWebView?.visibility = View.VISIBLE
                llException?.visibility = View.GONE
                processExtraData()
            }

            override fun onFail() {
                llException?.visibility = View.VISIBLE
                mWebView?.visibility = View.GONE
            }
        })
    }

    override fun initData() {

    }

    /**
     * The handler names registered here are the names page script uses to call native code.
     */
    private fun setJSBridge() {
        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true)
        }
        cookieManager.setAcceptCookie(true)
        mWebView?.registerHandler("router", RouterBridgeHandler(this))
        // Forwards three page actions: backToFinish closes the activity, record opens
        // PreviewActivity, and businessResult is posted as an AuthEvent on the default EventBus
        // for any subscriber.
        mWebView?.registerHandler("notification", NotificationBridgeHandler(this, object : NotificationBridgeHandler.OnNotification {
            override fun backToFinish() {
                finish()
            }

            override fun record(actionList: String?) {
                recordVideo(actionList)
            }

            override fun businessResult(result: String?) {
                val event = AuthEvent()
                event.result = result
                EventBus.getDefault().post(event)
            }

        }))
        mWebView?.registerHandler("close", CloseBridgeHandler(this))
        mWebView?.registerHandler("record", RecordBridgeHandler(this))
        mWebView?.webViewClient = MyWebViewClient(this, mWebView!!)
        mWebView?.webChromeClient = H5FaceWebChromeClient(this)
    }

    /**
     * Handles two entry shapes. If the intent has a data URI, only its realnameUrl query parameter
     * is used, and it is URL-decoded first, e.g. "a%20b" becomes "a b". An empty or missing
     * realnameUrl loads nothing. Otherwise the URL extra from startActivity is used.
     */
    private fun processExtraData() {
        val data = intent.data
        if (data != null) {
            val realnameUrl = data.getQueryParameter("realnameUrl");
            if (!TextUtils.isEmpty(realnameUrl)) {
                try {
                    mWebView!!.loadUrl(URLDecoder.decode(realnameUrl, "utf-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
        } else {
            val url = intent.getStringExtra(URL)
            // The !! throws when the URL extra is missing. Any URL starting with "alipay" is first
            // offered to the system. If an activity starts, this one stays open with nothing
            // loaded. If startActivity throws, the URL falls through to the web view.
            if (url!!.startsWith("alipay")) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return
                } catch (e: java.lang.Exception) {
                }
            }
            // Only the first URL is kept; later calls through onNewIntent leave curUrl unchanged.
            if (curUrl == null) {
                curUrl = url
            }
            mWebView!!.loadUrl(url)
        }
    }

    var curUrl: String? = null;

    /**
     * The recorded file comes back in onActivityResult under PreviewActivity.REQUEST_CODE_SDK.
     */
    fun recordVideo(actionList: String?) {
        val intent = Intent(this, PreviewActivity::class.java)
        intent.putExtra(PreviewActivity.ACTION_LIST, actionList)
        startActivityForResult(intent, PreviewActivity.REQUEST_CODE_SDK)
    }

    /**
     * onKeyDown consumes KEYCODE_BACK first, so this runs only for back presses that are not
     * delivered through that key event.
     */
    override fun onBackPressed() {
        finish()
    }


    override fun start() {

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // processExtraData reads this.intent, so without setIntent the previous intent would be
        // processed again.
        setIntent(intent)
        processExtraData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers with EventBus so closeActivity can receive events; onDestroy unregisters,
        // keeping the pair balanced.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    /**
     * A CloseEvent posted by any sender on the default bus finishes this activity.
     */
    @Subscribe
    fun closeActivity(event: CloseEvent) {
        finish()
    }

    class MyWebViewClient constructor(activity: Activity, webView: BridgeWebView) : BaseWebViewClient(activity, webView) {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            // 如果是http协议，则给予放行
            if ("http" == uri.scheme || "https" == uri.scheme) {
                view.loadUrl(url)
                return true
            }
            if ("js" == uri.scheme || "jsbridge" == uri.scheme) {
                if (uri.authority == "signCallback") {
                    val signResult: Boolean = if (url.contains("signResult")) {
                        uri.getBooleanQueryParameter("signResult", false)
                    } else {
                        val tsignCode = uri.getQueryParameter("tsignCode")
                        "0" == tsignCode
                    }
                    (curContext as? H5Activity)?.setResult(Activity.RESULT_OK, Intent().putExtra("signResult", signResult))
                    (curContext as? H5Activity)?.finish()
                }
                // On status=true the activity finishes without setResult, so the caller gets
                // RESULT_CANCELED, Android's default result.
                if (uri.authority == "tsignRealBack") {
                    val status = uri.getBooleanQueryParameter("status", false)
                    if (status) {

                        (curContext as? H5Activity)?.finish()
                    }
                }
                // Every js or jsbridge URL is consumed here, including ones with other
                // authorities.
                return true
            }

            // startsWith compares the whole URL string, so the match is case-sensitive. Callback
            // handling is the same as for the js scheme above.
            if (url.startsWith(SCHEMA_REAL)) {
                // 判断URL是否是实名认证回调
                val status = uri.getBooleanQueryParameter("status", false)
                if (status) {
                    (curContext as? H5Activity)?.finish()
                }
                return true
            } else if (url.startsWith(SCHEMA_SIGN)) {
                // 判断URL是否是签署回调
                val signResult: Boolean = if (url.contains("signResult")) {
                    uri.getBooleanQueryParameter("signResult", false)
                } else {
                    val tsignCode = uri.getQueryParameter("tsignCode")
                    "0" == tsignCode
                }
                (curContext as? H5Activity)?.setResult(Activity.RESULT_OK, Intent().putExtra("signResult", signResult))
                (curContext as? H5Activity)?.finish()
                return true
            }

            if (uri.scheme == "alipays") {
                // isAliPayInstalled is reached via as? and then !!, so it throws when curContext
                // is null or is not an H5Activity.
                if ((curContext as? H5Activity)?.isAliPayInstalled(curContext!!)!!) {
                    try {
                        curContext?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Returning false lets the web view try the URL itself when no activity
                        // could be started.
                        return false
                    }
                    return true
                } else {
                    val customDialog = CustomDialog.Builder(curContext)
                            .setMessage("使用此功能，请确保安装支付宝")
                            .setTitle("提示")
                            .setMessageCenter(true)
                            .setPositiveButton("确定") { dialog: DialogInterface, _: Int ->
                                dialog.dismiss()
                                // Confirming the dialog also steps back in web history, away from
                                // the page that requested the scheme.
                                if (mWebView?.canGoBack() == true) {
                                    mWebView?.goBack()
                                }
                            }
                            .create()
                    // The dialog can only be closed through its button.
                    customDialog.setCanceledOnTouchOutside(false)
                    //设置弹出框的大小
                    val manager = mActivity.windowManager
                    val d = manager.defaultDisplay // 获取屏幕宽、高
                    val lp = customDialog.window!!.attributes
                    // For example, a 1080 px wide display gives a dialog 864 px wide.
                    lp.width = (d.width * 0.8).toInt() // 设置dialog宽度为屏幕的0.8
                    customDialog.window!!.attributes = lp
                    customDialog.show()
                    return false
                }
            }
            // Returning false lets the web view load any other scheme itself.
            return false
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every SSL error cancels the load, so no certificate error is ever accepted.
            handler.cancel()
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }
    }


    interface onResultListener {
        fun result(result: String)
    }

    class H5FaceWebChromeClient(val activity: Activity) : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            // Shows the page title in the title bar through the shared mTitle.
            mTitle?.text = title
        }

        override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
            return super.onJsPrompt(view, url, message, defaultValue, result)
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            return super.onJsConfirm(view, url, message, result)
        }

        @TargetApi(Build.VERSION_CODES.FROYO)
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            return super.onConsoleMessage(consoleMessage)
        }

        // Android版本小于21，运行这个
        fun openFileChooser(uploadMsg: ValueCallback<Uri?>?, acceptType: String?) {
            if (FileChooserManager.getInstance().openFileChooser(uploadMsg, acceptType, activity)) return
        }

        @Suppress("VIRTUAL_MEMBER_HIDDEN")
        fun openFileChooser(uploadMsg: ValueCallback<Uri?>?, acceptType: String?, capture: String?) {
            if (FileChooserManager.getInstance().openFileChooser(uploadMsg, acceptType, activity)) return
        }

        //5.0+
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            FileChooserManager.getInstance().showFileChooser(webView, filePathCallback, activity, fileChooserParams)
            // Returning true tells WebView that filePathCallback will be answered, here by
            // FileChooserManager.
            return true
        }

    }

    //判断是否安装支付宝
    fun isAliPayInstalled(context: Context): Boolean {
        // Resolves an ACTION_VIEW intent for this fixed alipays URI; a non-null component means
        // some installed activity handles the scheme.
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val componentName = intent.resolveActivity(context.packageManager)
        return componentName != null
    }

    /**
     * The back key walks web history first and closes the activity only when there is no history
     * left; returning true consumes the key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView!!.canGoBack()) {
                mWebView!!.goBack() //返回上一页面
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // FileChooserManager gets the first chance at the result; if it consumes it, no video
        // result is processed.
        if (FileChooserManager.getInstance().onActivityResult(requestCode, resultCode, data)) return
        if (requestCode == PreviewActivity.REQUEST_CODE_SDK && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val fileName = data.getStringExtra(PreviewActivity.FILE_NAME)
                // The !! throws if the FILE_NAME extra is missing.
                uploadFile(fileName!!)
            }
        }
    }

    /**
     * Reads the whole file into memory, Base64-encodes it behind ENCODE_TITLE, and wraps it as
     * {"file": data}. It deletes the file before handing the JSON to the page's getRecordFile
     * handler, and ignores the page's response.
     */
    fun uploadFile(fileName: String) {
        val file = File(fileName)
        val bytes = FileUtil.readBytes(file)
        val data = ENCODE_TITLE + Base64Util.encode(bytes)
        val obj = JSONObject()
        obj.put("file",data)
        file.delete()
        mWebView?.callHandler(H5_FUNC,obj.toString()) { }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so FileChooserManager can continue a chooser that was waiting on a permission
        // prompt.
        FileChooserManager.getInstance().onRequestPermissionsResult(this);
    }
    /**
     * The title-bar back button mirrors the back key by stepping through web history first; close
     * always finishes.
     */
    override fun onClick(v: View?) {
        when {
            v?.id == R.id.back -> {
                if (mWebView!!.canGoBack()) {
                    mWebView?.goBack() //返回上一页面
                    return
                }
                finish()
            }
            v?.id == R.id.close -> {
                finish()
            }
        }
    }

}
