/*
 * Singleton SDK entry that decides whether the host app may proceed and reports the outcome
 * through a ResultCallback. init must run before verify. verify decrypts the app secret into
 * LocalData and checks it against appId and the package name, then either validates a cached
 * license file or asks the server through requestCheck. A server reply with status 1 is written to
 * licensePath and read back by later verify calls through validateLicense. The fields callback,
 * localData, appId and appSecret are shared state: init and verify set them and the other methods
 * read them, so verify must run before requestCheck.
 */
package com.belretra.esignsdk;

import app.util.Md5Util;
import app.util.AesDecryptor;
import esign.sdk.internal.util.HashUtil;
import app.util.DeviceIdUtil;
import app.util.FileUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belretra.base.net.RetrofitManager;
import com.belretra.base.net.request.CheckRequest;
import com.belretra.esignsdk.data.CheckResult;
import com.belretra.esignsdk.data.CloseEvent;
import com.belretra.esignsdk.data.LocalData;
import com.belretra.esignsdk.h5.H5Activity;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

/**
 * 验证Sdk入口类
 */
public class EsignSdk {

    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    public static EsignSdk instance;
    /**
     * Passed to startActivityForResult so the caller's onActivityResult can match the result
     * coming back from H5Activity.
     */
    public static int REQUEST_CODE_H5 = 0x11;
    /**
     * Static and set by verify to the external files directory plus "/pituLicense". The success
     * path of requestCheck writes here, so verify must have set it first.
     */
    public static String licensePath = "";
    /**
     * Parsed from the decrypted appSecret in verify. requestCheck dereferences it and its
     * getAppDate without null checks, so both must be present before that call.
     */
    public LocalData localData;
    /**
     * Replaced on every verify call. While it is null, notifySuccess and notifyFailure do nothing.
     */
    public ResultCallback callback = null;
    public String appId = null;
    public String appSecret = null;

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static EsignSdk getInstance() {
        if (instance == null) {
            synchronized (EsignSdk.class) {
                if (instance == null) {
                    instance = new EsignSdk();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化填入AppId,AppSecret
     */
    public void init(String appId, String appSecret) {
        // Only stores the values; nothing is checked until verify.
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void verify(Context context, ResultCallback callback) {
        this.callback = callback;
        // Fails at once if init was never called. Later, appId must equal the decrypted feature
        // and the bundle id must equal context.getPackageName(), or verify also fails.
        if (this.appId == null || this.appSecret == null) {
            notifyFailure();
            return;
        }
        File licenseDir = context.getExternalFilesDir(null);
        if (!licenseDir.exists()) {
            licenseDir.mkdirs();
        }
        licensePath = licenseDir + "/pituLicense";
        File file = new File(licensePath);
        String data = null;
        try {
            data = AesDecryptor.getInstance().decrypt(appId, appSecret);
        } catch (Exception e) {
            e.printStackTrace();
            notifyFailure();
            return;
        }
        // If decrypt returns null, the app checks are skipped and localData keeps whatever an
        // earlier call left in it.
        if (data != null) {
            Gson gson = new Gson();
            localData = gson.fromJson(data, LocalData.class);
            if (localData == null || localData.getAppDate() == null) {
                notifyFailure();
                return;
            }
            if (!appId.equals(localData.getAppDate().getFeature()) || !localData.getAppDate().getBundleId().equals(context.getPackageName())) {
                notifyFailure();
                return;
            }
        }
        // A cached file avoids the network. With no file, a server check happens only when
        // localData exists.
        if (file.exists()) {
            String text = readFile(file.getAbsolutePath());
            try {
                validateLicense(context, text, false);
            } catch (Exception e) {
                e.printStackTrace();
                notifyFailure();
            }

        } else {
            if (localData != null) {
                requestCheck(context, true);
            } else {
                notifyFailure();
            }
        }
    }

    /**
     * 读取文件
     */
    public String readFile(String filePath) {
        // Returns "" when the path is a directory or reading fails. Each line gets a trailing
        // "\n", so a one-line file "abc" yields "abc\n".
        String fileContent = "";
        File file = new File(filePath);
        if (!file.isDirectory()) {
            try {
                InputStream is = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String lineTxt = null;
                while ((lineTxt = br.readLine()) != null) {
                    fileContent += lineTxt + "\n";
                }
                is.close();
                return fileContent;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fileContent;
    }

    public void validateLicense(Context context, String content, boolean dbDataSave) throws Exception {
        // The cached text is the encrypted server reply that requestCheck stored, so it is
        // decrypted with appId in the same way as a live reply.
        String data = AesDecryptor.getInstance().decrypt(appId, content);
        Gson gson = new Gson();
        CheckResult checkResult = gson.fromJson(data, CheckResult.class);
        if (checkResult == null) {
            notifyFailure();
            return;
        }
        long nowTime = System.currentTimeMillis();
        // Status 1 is the only value treated as success; any other status leads to failure or a
        // fresh server check.
        if (checkResult.getStatus() == 1) {
            notifySuccess();
        } else {
            // expiredTime is compared with System.currentTimeMillis, so it is in epoch
            // milliseconds. A fresh server check starts only before that time.
            if (nowTime < checkResult.getExpiredTime()) {
                requestCheck(context, true);
            } else {
                notifyFailure();
            }
            notifyFailure();
        }
    }

    public void notifyFailure() {
        if (callback != null) {
            callback.onFail();
        }
    }

    public void notifySuccess() {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void startH5Activity(Activity activity, String url) {
        // The "url" extra carries the page address, and the result comes back under
        // REQUEST_CODE_H5.
        Intent intent = new Intent();
        intent.setClass(activity, H5Activity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, REQUEST_CODE_H5);
    }

    public void finishH5Activity() {
        // The activity is not referenced here; closing is signalled only by posting a CloseEvent
        // on the default EventBus.
        EventBus.getDefault().post(new CloseEvent());
    }

    /**
     * 网络请求校验Licence
     */
    public final void requestCheck(Context context, boolean dbDataSave) {
        String pituLicense = localData.getPituLicense();
        String bundleId = localData.getAppDate().getBundleId();
        String platform = localData.getAppDate().getPlatform();
        String deviceId = DeviceIdUtil.getDeviceId2(context);
        // The same timestamp goes into both the signed text and the request, so the two always
        // match.
        long timestamp = System.currentTimeMillis();
        String signatureText = pituLicense + bundleId + platform + timestamp + deviceId;
        byte[] sha256Digest = HashUtil.digest(signatureText.getBytes());
        // The signature is the Md5Util.md5Hex rendering of the bytes that HashUtil.digest returns
        // for the concatenated text.
        String signature = Md5Util.md5Hex(sha256Digest);
        CheckRequest checkRequest = new CheckRequest(pituLicense, bundleId, platform,
                timestamp + "", deviceId, signature);
        String url = localData.getAppDate().getUrl();
        if (url == null) {
            notifyFailure();
            return;
        }
        URL urls = null;
        try {
            urls = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (urls == null) {
            notifyFailure();
            return;
        }
        String host = urls.getHost();
        String baseUrl = urls.getProtocol() + "://" + host;
        // The base URL must be set here before getService is used.
        RetrofitManager.INSTANCE.init(context, baseUrl);
        // The request runs on the io scheduler and the consumers run on the Android main thread,
        // so ResultCallback is invoked on the UI thread.
        RetrofitManager.INSTANCE.getService().checkLicense(localData.getAppDate().getUrl(), checkRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String o) throws Exception {
                        String data = AesDecryptor.getInstance().decrypt(appId, o);
                        Gson gson = new Gson();
                        CheckResult checkResult = gson.fromJson(data, CheckResult.class);
                        if (checkResult != null && checkResult.getStatus() == 1) {
                            // Only a status-1 reply is cached, and the encrypted text o is stored
                            // rather than the decrypted data, so validateLicense can decrypt it
                            // later.
                            FileUtil.writeText(licensePath, o.toString());
                            notifySuccess();
                        } else {
                            notifyFailure();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network errors arrive here, and so does an exception thrown by the
                        // success consumer, such as a failed decrypt; either one is reported as a
                        // failure.
                        throwable.printStackTrace();
                        notifyFailure();
                    }
                });


    }

    public interface ResultCallback {
        void onSuccess();

        void onFail();
    }
}
