/*
 * Runs three host integrations in one Robolectric test and prints each outcome instead of
 * asserting it. The deep-link part starts a local DeepLinkApiServer, seeds it, sets the static
 * context and app key, then waits on each request through a future made by into(). The React
 * Native part builds each module through its package, as the bridge would, and passes it Promises
 * from printing(). The pay part launches the app's pay-result activity with an Intent shaped like
 * a payment response.
 */
package example;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import app.braterix.request.RemoteRequest;
import app.braterix.request.SdkConfigRequest;
import app.deeplink.sdk.core.LinkCore;
import app.deeplink.sdk.core.network.RequestCallback;
import braterix.router.EventReporter;
import braterix.sdk.core.log.Logger;
import braterix.sdk.core.model.event.SdkEvent;
import cn.jiguang.jmlinksdk.api.exceptions.JMLinkException;
import cn.jiguang.jmlinksdk.models.response.RemoteResponse;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norlara.paylib.PayModule;
import com.norlara.paylib.XWXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zalnevio.qrcode.RNQrReaderModule;
import com.zalnevio.qrcode.RNQrReaderPackage;

import org.dalronix.reactnative.tencenttts.BasicTTSPackage;
import org.dalronix.reactnative.tencenttts.module.BasicTTSModule;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import sdk.storage.JsonUtil;
import stub.server.DeepLinkApiServer;
import stub.server.SpeechApiServer;

/**
 * Plays the hosts' part: an Android app, React Native and the phone's WeChat app, against the
 * stand-ins in stubs/. Run it with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** The app's own pay-result activity. */
    public static class AppPayActivity extends XWXPayEntryActivity {
    }

    /**
     * Adapts the SDK callback to a future so the test thread can block with a timeout: a response
     * completes it normally, a JMLinkException completes it exceptionally, and get() then throws
     * an ExecutionException that wraps it.
     */
    static <T> RequestCallback<T> into(CompletableFuture<T> future) {
        return new RequestCallback<T>() {
            public void onResponse(T response) {
                future.complete(response);
            }

            public void onFailure(JMLinkException e) {
                future.completeExceptionally(e);
            }
        };
    }

    /**
     * Promise that only prints, each line prefixed with label so the outputs line up. A null
     * resolve value prints "ok", so a call that resolves with nothing still shows; the
     * two-argument reject prints the message and drops the code.
     */
    static Promise printing(String label) {
        return new Promise() {
            public void resolve(Object value) {
                System.out.println(label + (value == null ? "ok" : value));
            }

            public void reject(Throwable throwable) {
                System.out.println(label + "failed, " + throwable);
            }

            public void reject(String code, String message) {
                System.out.println(label + "failed, " + message);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The host app: deep-link SDK.
        DeepLinkApiServer links = new DeepLinkApiServer();
        // refresh is in seconds per SdkConfigResponse, so 3600 is one hour; addr is this same
        // server's base URL.
        links.setConfig("demo-app", new JSONObject().put("refresh", 3600).put("addr", links.baseUrl).put("clipTag", 1));
        links.addLink("demo-app", "spring-sale", Map.of("page", "sale", "coupon", "SPRING10"));
        // Both statics are set before the first request is built; the key equals the one the
        // server was seeded under, so its lookups match.
        LinkCore.appContext = app;
        Logger.getInstance().appKey = "demo-app";

        CompletableFuture<SdkConfigResponse> config = new CompletableFuture<>();
        new SdkConfigRequest(links.baseUrl, into(config)).enqueue();
        System.out.println("SDK config:      " + JsonUtil.toJson(config.get(20, TimeUnit.SECONDS)));
        CompletableFuture<RemoteResponse> link = new CompletableFuture<>();
        new RemoteRequest(links.baseUrl, Uri.parse("https://l.example/a/spring-sale"), into(link)).enqueue();
        System.out.println("link params:     " + link.get(20, TimeUnit.SECONDS).params);
        SdkEvent event = new SdkEvent();
        event.name = "link_opened";
        event.time = System.currentTimeMillis();
        EventReporter.getInstance().report(event);
        // get(0) is the earliest entry under Logger.TAG, the tag Logger.send writes event JSON to
        // at info level; it throws if nothing was logged.
        System.out.println("event log line:  " + ShadowLog.getLogsForTag(Logger.TAG).get(0).msg);
        links.stop();

        // React Native: the two modules through their packages, called as JS would.
        SpeechApiServer speech = new SpeechApiServer();
        speech.register("demo-id", "demo-key");
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        // The package returns a one-element list, so get(0) is the module; the cast lets the test
        // call its methods directly, as JS would.
        BasicTTSModule tts = (BasicTTSModule) new BasicTTSPackage().createNativeModules(reactContext).get(0);
        JavaOnlyMap options = new JavaOnlyMap();
        options.putString("appId", "1300000001");
        options.putString("secretId", "demo-id");
        options.putString("secretKey", "demo-key");
        options.putInt("voiceType", 1001);
        tts.configure(options);
        JavaOnlyArray items = new JavaOnlyArray();
        for (String text : new String[]{"Welcome back", "Your coupon is ready"}) {
            JavaOnlyMap item = new JavaOnlyMap();
            // items.size() is read before each push, so the ids come out as line0 and line1.
            item.putString("id", "line" + items.size());
            item.putString("text", text);
            items.pushMap(item);
        }
        tts.speak(items, printing("speak:           "));
        // speak returns before speech events arrive, so this polls up to 200 times at 50 ms, about
        // 10 seconds, until two events are recorded on the context, then prints whatever arrived,
        // even if fewer.
        for (int i = 0; i < 200 && reactContext.events.size() < 2; i++) {
            Thread.sleep(50);
        }
        for (Object[] emitted : reactContext.events) {
            System.out.println(emitted[0] + ": " + emitted[1]);
        }
        speech.stop();

        // Encodes the same link URL as a 200 by 200 QR matrix and paints it pixel by pixel, set
        // modules opaque black and the rest opaque white, so the reader receives a real PNG image.
        BitMatrix qr = new QRCodeWriter().encode("https://l.example/a/spring-sale", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, qr.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        RNQrReaderModule reader = (RNQrReaderModule) new RNQrReaderPackage().createNativeModules(reactContext).get(0);
        reader.readerQR(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), printing("QR text:         "));

        // The phone's WeChat app: hands a pay response to the app's entry activity.
        PayModule.WX_APPID = "wx-demo";
        // Set, along with WX_APPID, before the activity is built, because setup() drives it
        // through create, start and resume at once.
        XWXPayEntryActivity.pendingCallback = result -> System.out.println("pay result:      " + result);
        // The extras mimic a pay-type response with error code 0 and text "ok", keyed by the open
        // SDK's own constants.
        Robolectric.buildActivity(AppPayActivity.class, new Intent()
                .putExtra(IWXAPI.EXTRA_RESP_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX)
                .putExtra(IWXAPI.EXTRA_RESP_ERR_CODE, 0)
                .putExtra(IWXAPI.EXTRA_RESP_ERR_STR, "ok")).setup();
    }
}
