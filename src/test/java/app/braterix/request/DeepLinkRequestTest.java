/*
 * Tests the deep-link request classes against a local DeepLinkApiServer under Robolectric. setUp
 * sets the static context and app key, then starts a fresh server seeded with link "promo1" for
 * APP_KEY; tearDown stops it. Requests run on the shared RequestQueue thread, so results are
 * awaited through the Reply latch, and tests without a callback wait for the queue to drain by
 * running an empty task on its executor. The cases cover config, fallback config, fingerprint
 * replies, remote and code lookups, wake reports and an unbuildable body.
 */
package app.braterix.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.deeplink.sdk.ApiPath;
import app.deeplink.sdk.core.LinkCore;
import app.deeplink.sdk.core.network.RequestCallback;
import app.deeplink.sdk.core.network.RequestQueue;
import braterix.sdk.core.log.Logger;
import cn.jiguang.jmlinksdk.api.exceptions.JMLinkException;
import cn.jiguang.jmlinksdk.core.network.request.Request;
import cn.jiguang.jmlinksdk.models.response.JMLinkCodeResponse;
import cn.jiguang.jmlinksdk.models.response.RemoteResponse;
import cn.jiguang.jmlinksdk.models.response.ReplyResponse;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;
import sdk.storage.DeviceInfo;
import sdk.storage.LinkPreferences;
import sdk.storage.SdkConfigHelper;
import stub.server.DeepLinkApiServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkRequestTest {
    static final String APP_KEY = "app-key-1";
    static final Map<String, String> PROMO = Collections.singletonMap("page", "promo");

    /**
     * Replaced in every setUp, so clicks and wake reports never carry over between tests.
     */
    DeepLinkApiServer server;

    /** Waits for the one callback that a request makes. */
    static class Reply<T> implements RequestCallback<T> {
        /**
         * Count of one: whichever callback fires first releases await; a later call would only
         * overwrite its field.
         */
        final CountDownLatch done = new CountDownLatch(1);
        T response;
        JMLinkException failure;

        @Override
        public void onResponse(T response) {
            this.response = response;
            done.countDown();
        }

        @Override
        public void onFailure(JMLinkException e) {
            failure = e;
            done.countDown();
        }

        /**
         * Fails the test if no callback arrives within 20 seconds; returns response, which stays
         * null when onFailure fired or when the parsed response was null.
         */
        T await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return response;
        }
    }

    @Before
    public void setUp() throws Exception {
        LinkCore.appContext = RuntimeEnvironment.getApplication();
        Logger.getInstance().appKey = APP_KEY;
        server = new DeepLinkApiServer();
        server.addLink(APP_KEY, "promo1", PROMO);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configArrivesFromServer() throws Exception {
        // clipPatterns travels as a JSON array holding one regex string and must come back as a
        // one-element List of strings.
        server.setConfig(APP_KEY, new JSONObject().put("refresh", 600).put("addr", server.baseUrl)
                .put("clipPatterns", new org.json.JSONArray(Arrays.asList("#(\\w+)#"))));
        Reply<SdkConfigResponse> reply = new Reply<>();
        new SdkConfigRequest(server.baseUrl, reply).enqueue();
        SdkConfigResponse config = reply.await();
        // Code 200 marks a live server reply, unlike the fallback in the next test, whose code is
        // 0.
        assertEquals(200, config.code);
        assertEquals(600, config.refresh);
        assertEquals(server.baseUrl, config.addr);
        assertEquals(Arrays.asList("#(\\w+)#"), config.clipPatterns);
    }

    @Test
    public void unreachableServerGivesDefaultThenSavedConfig() throws Exception {
        // Stopped first so the request cannot connect at all.
        server.stop();
        Reply<SdkConfigResponse> first = new Reply<>();
        new SdkConfigRequest(server.baseUrl, first).enqueue();
        SdkConfigResponse fallback = first.await();
        assertEquals(0, fallback.code);
        // With nothing saved, the fallback is expected to carry SdkConfigHelper's defaults.
        assertEquals(SdkConfigHelper.defaultAddr, fallback.addr);
        assertEquals(SdkConfigHelper.refreshInterval, fallback.refresh);

        // Once a config string is saved, the next failed fetch is expected to return it: addr and
        // refresh come from the saved JSON while code stays 0.
        LinkPreferences.getInstance().setSdkConfig("{\"addr\":\"https://saved.example/\",\"refresh\":30}");
        Reply<SdkConfigResponse> second = new Reply<>();
        new SdkConfigRequest(server.baseUrl, second).enqueue();
        SdkConfigResponse saved = second.await();
        assertEquals(0, saved.code);
        assertEquals("https://saved.example/", saved.addr);
        assertEquals(30, saved.refresh);
    }

    @Test
    public void unknownAppKeyGetsNoConfig() throws Exception {
        Reply<SdkConfigResponse> reply = new Reply<>();
        new SdkConfigRequest(server.baseUrl, reply).enqueue();
        // No config was registered for APP_KEY in this test, so no response is expected.
        assertNull(reply.await());
    }

    @Test
    public void replyMatchesTheFingerprintThatOpenedTheLink() throws Exception {
        Reply<ReplyResponse> before = new Reply<>();
        new ReplyRequest(server.baseUrl, 5000, 5000, true, before).enqueue();
        // Before any click the server has nothing to match, so no response is expected.
        assertNull(before.await());

        // The click is registered under the same fingerprint DeviceInfo computes for this context,
        // so the next reply can match it.
        server.click(APP_KEY, "promo1", DeviceInfo.fingerprint(LinkCore.appContext));
        Reply<ReplyResponse> after = new Reply<>();
        new ReplyRequest(server.baseUrl, 5000, 5000, true, after).enqueue();
        assertEquals(PROMO, after.await().params);
    }

    @Test
    public void remoteLinkKeyComesFromTheLinkPath() throws Exception {
        Reply<RemoteResponse> reply = new Reply<>();
        // The path segment "promo1" selects the link; the mw_wid query parameter does not change
        // the lookup.
        new RemoteRequest(server.baseUrl, Uri.parse("https://l.example/a/promo1?mw_wid=w9"), reply).enqueue();
        assertEquals(PROMO, reply.await().params);

        Reply<RemoteResponse> miss = new Reply<>();
        new RemoteRequest(server.baseUrl, Uri.parse("https://l.example/a/other"), miss).enqueue();
        assertNull(miss.await());
    }

    @Test
    public void codeRequestCarriesStatusAndParams() throws Exception {
        Reply<JMLinkCodeResponse> reply = new Reply<>();
        new BrateRixCodeRequest(server.baseUrl, "promo1", reply).enqueue();
        JMLinkCodeResponse response = reply.await();
        assertEquals(200, response.code);
        assertEquals(PROMO, response.params);

        Reply<JMLinkCodeResponse> miss = new Reply<>();
        new BrateRixCodeRequest(server.baseUrl, "nope", miss).enqueue();
        assertNull(miss.await());
    }

    @Test
    public void wakeIsReportedWithoutCallback() throws Exception {
        new WakeRequest(server.baseUrl, Uri.parse("https://l.example/a/promo1?mw_wid=w42")).enqueue();
        new WakeRequest(server.baseUrl, Uri.parse("https://l.example/a/promo1")).enqueue();
        // WakeRequest takes no callback, so the test drains the single-thread queue: the empty
        // task runs only after both earlier requests finish.
        RequestQueue.getInstance().executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        assertEquals(2, server.wakeReports.size());
        // wakeId comes from mw_wid, and ak carries the app key; the second URL has no mw_wid, so
        // its report omits the key.
        assertEquals("w42", server.wakeReports.get(0).getString("wakeId"));
        assertEquals(APP_KEY, server.wakeReports.get(0).getString("ak"));
        assertTrue(!server.wakeReports.get(1).has("wakeId"));
    }

    @Test
    public void bodyThatFailsToBuildIsNeverSent() throws Exception {
        Reply<Object> reply = new Reply<>();
        // An anonymous request whose buildJsonBody returns null, with short timeouts and a
        // parseResponse that passes the Result through.
        JsonRequest<Object> request = new JsonRequest<Object>(Request.HttpMethod.POST, server.baseUrl + ApiPath.wakePath, reply) {
            @Override
            public JSONObject buildJsonBody() {
                return null;
            }

            @Override
            public int getConnectTimeout() {
                return 1000;
            }

            @Override
            public int getReadTimeout() {
                return 1000;
            }

            @Override
            public Object parseResponse(Result result) {
                return result;
            }
        };
        request.enqueue();
        // Checked right after enqueue without waiting, so the failure must reach the callback on
        // the calling thread before enqueue returns.
        assertNotNull(reply.failure);
        // Drains the queue in case anything was queued, then confirms the server received no wake
        // report.
        RequestQueue.getInstance().executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        assertTrue(server.wakeReports.isEmpty());
    }
}
