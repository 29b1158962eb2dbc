/*
 * Robolectric tests of the SDK's licence checks and of how the Retrofit service unwraps envelopes.
 * Each test starts from a new EsignSdk by clearing its static instance, and Answer records which
 * callback fired. Network tests run against local HttpServers on free ports. One comes from
 * LicenceServer and refuses, as the assertions expect. The other is built here and returns a
 * successful envelope.
 */
package com.belretra.esignsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.api.ApiException;

import com.belretra.base.net.RetrofitManager;
import com.belretra.base.net.request.CheckRequest;
import com.belretra.esignsdk.data.AppDate;
import com.belretra.esignsdk.data.LocalData;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import licence.LicenceServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EsignSdkTest {

    /** Records the verify callback's answer. */
    static class Answer implements EsignSdk.ResultCallback {
        /**
         * Stays null until a callback arrives; the polling test waits on it.
         */
        String value;

        @Override
        public void onSuccess() {
            value = "success";
        }

        @Override
        public void onFail() {
            value = "fail";
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSdk() {
        // Without this, getInstance would hand back the SDK left by an earlier test, with its init
        // values and local data.
        EsignSdk.instance = null;
    }

    @Test
    public void verifyBeforeInitFails() {
        Answer answer = new Answer();
        // Without init, verify answers fail, and the assert shows the answer arrives before verify
        // returns.
        EsignSdk.getInstance().verify(context, answer);
        assertEquals("fail", answer.value);
    }

    @Test
    public void secretThatDoesNotDecryptFails() {
        Answer answer = new Answer();
        // The secret does not decrypt to a licence, so verify must answer fail.
        EsignSdk.getInstance().init("app-0001", "bm90IGEgbGljZW5jZQ==");
        EsignSdk.getInstance().verify(context, answer);
        assertEquals("fail", answer.value);
    }

    @Test
    public void onlineCheckRefusedByLicenceServerFails() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = LicenceServer.start(0);
        try {
            EsignSdk sdk = EsignSdk.getInstance();
            sdk.init("app-0001", "secret");
            // Local data is set by hand, with the check URL pointing at the local refusing server.
            sdk.localData = new LocalData(new AppDate(context.getPackageName(), "app-0001", "android",
                    null, null, "http://127.0.0.1:" + server.getAddress().getPort() + "/license/check"), "pitu");
            Answer answer = new Answer();
            // The answer of requestCheck reaches the test only through this field, so it is set
            // directly.
            sdk.callback = answer;
            sdk.requestCheck(context, true);
            // The answer is posted to the main looper, which Robolectric runs only when idled. The
            // loop idles every 50 ms for up to 100 rounds, about 5 s, and stops once an answer is
            // recorded.
            for (int i = 0; i < 100 && answer.value == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("fail", answer.value);
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the port
            // bound.
            server.stop(0);
        }
    }

    @Test
    public void envelopeHandsOnDataOrRaisesServerMessage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same successful envelope, whose data is a plain string.
        server.createContext("/", exchange -> {
            byte[] body = "{\"success\":true,\"data\":\"c2lnbmVk\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A second, refusing server lets both outcomes run through the same service code.
        HttpServer refusing = LicenceServer.start(0);
        try {
            CheckRequest request = new CheckRequest("pitu", "b", "android", "1", "d", "s");
            // Each init builds a fresh service for the given port, and the relative /check path
            // resolves against it.
            RetrofitManager.INSTANCE.init(context, "http://127.0.0.1:" + server.getAddress().getPort());
            // blockingFirst waits for the single reply, and the service yields only the envelope's
            // data field.
            assertEquals("c2lnbmVk", RetrofitManager.INSTANCE.getService().checkLicense("/check", request).blockingFirst());

            RetrofitManager.INSTANCE.init(context, "http://127.0.0.1:" + refusing.getAddress().getPort());
            try {
                // A refusal must surface as an ApiException carrying the server's message, which
                // here names the requested path.
                RetrofitManager.INSTANCE.getService().checkLicense("/check", request).blockingFirst();
                fail("a refusing envelope must raise");
            } catch (ApiException e) {
                assertEquals("licence refused: /check", e.getMessage());
            }
        } finally {
            server.stop(0);
            refusing.stop(0);
        }
    }
}
