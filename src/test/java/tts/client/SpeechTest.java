/*
 * Runs the TTS client, its React Native module and the offline engine against SpeechApiServer, a
 * local server that checks request signatures and returns known audio per text. Short-lived
 * HttpServers stand in for bad replies. setUp nulls the static TtsClient, TtsConfig and
 * OfflineTtsEngine instances and registers one credential pair, so every test starts unconfigured
 * with matching keys; tearDown stops the server. Synthesis finishes on worker threads, so results
 * go into thread-safe lists that the test polls with waitFor. On the module side, configure fills
 * TtsConfig and the client, speak queues the texts, and each result shows up as an event recorded
 * on the context: a file path for audio, a map for errors.
 */
package tts.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;
import com.tencent.cloud.libqcloudtts.TtsErrorCode;
import com.tencent.cloud.libqcloudtts.TtsMode;
import com.tencent.cloud.libqcloudtts.engine.OnlineTask;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.AuthErrorCode;

import org.dalronix.reactnative.tencenttts.BasicTTSPackage;
import org.dalronix.reactnative.tencenttts.module.BasicTTSModule;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.SpeechApiServer;
import tts.client.engine.TtsConfig;
import tts.client.engine.TtsRequest;
import tts.offline.auth.AuthClient;
import tts.offline.auth.AuthResponse;
import tts.offline.synth.OfflineTtsEngine;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * A new server for each test, so its request list starts empty.
     */
    SpeechApiServer cloud;

    /** Keeps what the client hands back. */
    static class Recorder implements TtsCallback {
        /**
         * Copy-on-write lists, because callbacks append on worker threads while the test thread
         * reads.
         */
        final List<byte[]> audio = new CopyOnWriteArrayList<>();
        final List<String> responses = new CopyOnWriteArrayList<>();
        final List<TtsResult> errors = new CopyOnWriteArrayList<>();
        final List<String> sessionIds = new CopyOnWriteArrayList<>();

        public void onRawAudio(byte[] data, String tag, String text, int sequence) {
        }

        public void onError(TtsResult error, String tag, String text) {
            errors.add(error);
        }

        public void onEvent(AuthResponse event) {
        }

        public void onAudioBuffer(ByteBuffer audioBuffer) {
        }

        public void onAudioChunk(byte[] audioData, String tag, String text, int sequence, String sessionId) {
        }

        /**
         * The only callback that records a successful result; it keeps audio, the raw response
         * JSON and the session id at the same index.
         */
        public void onAudioWithResponse(byte[] audioData, String tag, String text, int sequence, String sessionId, String respJson) {
            audio.add(audioData);
            responses.add(respJson);
            sessionIds.add(sessionId);
        }
    }

    /** Keeps how a promise was settled, each time. */
    static class Settled implements Promise {
        /**
         * One entry per settle call, so a promise settled twice shows up twice.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        public void resolve(Object value) {
            calls.add("resolved");
        }

        public void reject(Throwable throwable) {
            calls.add("rejected " + throwable);
        }

        public void reject(String code, String message) {
            calls.add("rejected " + message);
        }
    }

    static void waitFor(List<?> list, int size) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 seconds, then asserts the exact size, so extra
        // entries fail as well as missing ones.
        for (int i = 0; i < 400 && list.size() < size; i++) {
            Thread.sleep(50);
        }
        assertEquals(size, list.size());
    }

    @Before
    public void setUp() throws Exception {
        // The singletons are nulled before setSecretId below, so the keys land on a fresh client
        // instead of one left over from an earlier test.
        TtsClient.instance = null;
        TtsConfig.instance = null;
        OfflineTtsEngine.instance = null;
        cloud = new SpeechApiServer();
        // Requests signed with any other key for this id get a signature failure, as
        // onlineErrorPaths shows.
        cloud.register("sid-1", "secret-1");
        TtsClient.getInstance().setSecretId("sid-1");
        TtsClient.getInstance().setSecretKey("secret-1");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * An {id, text} entry in the form the module's speak reads from its array.
     */
    static ReadableMap item(String id, String text) {
        JavaOnlyMap map = new JavaOnlyMap();
        map.putString("id", id);
        map.putString("text", text);
        return map;
    }

    static BasicTTSModule newModule(ReactApplicationContext context) {
        // Assumes the TTS module is the first one the package creates.
        return (BasicTTSModule) new BasicTTSPackage().createNativeModules(context).get(0);
    }

    /**
     * Only the secret key varies, so a caller can set a wrong key to provoke a server error.
     */
    static BasicTTSModule configure(BasicTTSModule module, String secretKey) {
        JavaOnlyMap options = new JavaOnlyMap();
        options.putString("appId", "1300000001");
        options.putString("secretId", "sid-1");
        options.putString("secretKey", secretKey);
        options.putInt("voiceType", 1002);
        // The speed reaches the server as "2.0" and the voice type as "1002", as the request
        // checks below show.
        options.putInt("onlineSpeed", 2);
        module.configure(options);
        return module;
    }

    @Test
    public void reactNativeSpeakEmitsAFilePerText() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        BasicTTSModule module = newModule(context);
        JavaOnlyArray items = new JavaOnlyArray();
        items.pushMap(item("a", "hello"));
        Settled early = new Settled();
        module.speak(items, early);
        // Before configure, speak emits nothing and leaves the promise unsettled.
        assertTrue("nothing before configure", context.events.isEmpty() && early.calls.isEmpty());

        configure(module, "secret-1");
        assertEquals("1300000001", TtsConfig.getInstance().getAppId());
        // The list now holds "hello", an empty text and "world"; the empty one yields no file,
        // which is why exactly two events are expected.
        items.pushMap(item("b", ""));
        items.pushMap(item("c", "world"));
        Settled spoken = new Settled();
        module.speak(items, spoken);
        // The promise resolves as soon as the texts are queued, before any audio arrives.
        assertEquals(List.of("resolved"), spoken.calls);
        waitFor(context.events, 2);
        String[] texts = {"hello", "world"};
        for (int i = 0; i < 2; i++) {
            assertEquals("BasicTTSModule.onSpeaking", context.events.get(i)[0]);
            // The second element of each event is the path of the file written for that text; its
            // bytes must match the server's audio.
            byte[] saved = Files.readAllBytes(new File((String) context.events.get(i)[1]).toPath());
            assertArrayEquals(SpeechApiServer.audioFor(texts[i]), saved);
        }
        assertEquals("1002", cloud.requests.get(0).get("VoiceType"));
        assertEquals("2.0", cloud.requests.get(0).get("Speed"));

        // Two items that can't be queued reject the promise once.
        TtsClient.getInstance().engine.getOrCreateExecutor().shutdown();
        // After the executor is shut down, new work is refused, which the module reports with the
        // queue-full message.
        Settled refused = new Settled();
        module.speak(items, refused);
        assertEquals(List.of("rejected " + TtsErrorCode.TTS_ERROR_CODE_QUEUE_IS_FULL.message), refused.calls);
    }

    @Test
    public void reactNativeErrorReachesJs() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The wrong secret makes the server refuse the signature, which reaches JS as an onError
        // event.
        BasicTTSModule module = configure(newModule(context), "wrong-secret");
        JavaOnlyArray items = new JavaOnlyArray();
        items.pushMap(item("a", "hello"));
        module.speak(items, new Settled());
        waitFor(context.events, 1);
        assertEquals("BasicTTSModule.onError", context.events.get(0)[0]);
        ReadableMap body = (ReadableMap) context.events.get(0)[1];
        // The error code is carried as a string in the event body.
        assertEquals(String.valueOf(TtsErrorCode.TTS_ERROR_CODE_SERVER_RESPONSE_ERROR.code), body.getString("code"));
    }

    @Test
    public void reactNativeCancelKeepsLaterSpeech() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        BasicTTSModule module = configure(newModule(context), "secret-1");
        Settled cancelled = new Settled();
        // cancelSpeak sets the engine's cancelled flag and resolves; the speak that follows still
        // produces an event, so a cancel does not block later requests.
        module.cancelSpeak(cancelled);
        assertTrue(TtsClient.getInstance().engine.cancelled);
        assertEquals(List.of("resolved"), cancelled.calls);
        JavaOnlyArray items = new JavaOnlyArray();
        items.pushMap(item("a", "again"));
        module.speak(items, new Settled());
        waitFor(context.events, 1);
        assertEquals("BasicTTSModule.onSpeaking", context.events.get(0)[0]);
    }

    @Test
    public void clientSynthesizesOnlineAfterInit() throws Exception {
        Recorder recorder = new Recorder();
        // Before init, synthesize returns an uninitialized result instead of throwing; after init
        // it returns null on success.
        TtsResult early = TtsClient.getInstance().synthesize("hi", "t0");
        assertEquals(TtsErrorCode.TTS_ERROR_CODE_UNINITIALIZED.code, early.getCode());

        TtsClient.getInstance().init(RuntimeEnvironment.getApplication(), TtsMode.ONLINE, recorder);
        assertNull(TtsClient.getInstance().synthesize("hi", "t1"));
        waitFor(recorder.audio, 1);
        assertArrayEquals(SpeechApiServer.audioFor("hi"), recorder.audio.get(0));
        JSONObject response = new JSONObject(recorder.responses.get(0)).getJSONObject("Response");
        // The SessionId the client sent is echoed in the server's response and passed to the
        // callback unchanged.
        assertEquals(cloud.requests.get(0).get("SessionId"), response.getString("SessionId"));
        assertEquals(cloud.requests.get(0).get("SessionId"), recorder.sessionIds.get(0));
    }

    @Test
    public void offlineAndMixModesAreNotSupported() throws Exception {
        // The instance is reset on each pass so init runs fresh for each mode; the refusal is
        // expected both through the callback and from synthesize.
        for (TtsMode mode : new TtsMode[]{TtsMode.OFFLINE, TtsMode.MIX}) {
            TtsClient.instance = null;
            Recorder recorder = new Recorder();
            TtsClient.getInstance().init(RuntimeEnvironment.getApplication(), mode, recorder);
            assertEquals(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_NOSUPPORT.code, recorder.errors.get(0).getCode());
            assertEquals(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_NOSUPPORT.code, TtsClient.getInstance().synthesize("hi", "t").getCode());
        }
    }

    @Test
    public void cancelDropsResultsUntilNextSynthesize() throws Exception {
        Recorder recorder = new Recorder();
        TtsClient.getInstance().init(RuntimeEnvironment.getApplication(), TtsMode.ONLINE, recorder);
        assertNull(TtsClient.getInstance().cancel());
        // A result fed straight to the engine's listener after cancel is dropped; the next
        // synthesize clears the cancel, so its audio arrives.
        TtsClient.getInstance().engine.listener.onResult(ByteBuffer.wrap(new byte[]{1}), new TtsRequest("late", "t"), 0, "s", null, null);
        assertTrue(recorder.audio.isEmpty());
        assertNull(TtsClient.getInstance().synthesize("next", "t2"));
        waitFor(recorder.audio, 1);
        assertArrayEquals(SpeechApiServer.audioFor("next"), recorder.audio.get(0));
    }

    /** A server of the test's own that answers every request with this status and body. */
    static HttpServer answering(int status, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port; a backlog of 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before the reply goes out.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // body of any size.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Points the client's requests at this server; onlineErrorPaths later points them back at
        // the cloud server.
        SpeechApiServer.routeToPort(server.getAddress().getPort());
        return server;
    }

    static TtsResult runOnline(String text) throws Exception {
        // OnlineTask.call runs the whole request on the calling thread, so its result can be
        // checked directly.
        return new OnlineTask(new TtsRequest(text, "t"), null).call();
    }

    @Test
    public void onlineErrorPaths() throws Exception {
        HttpServer failing = answering(503, "busy");
        // A 503 counts as a failed connection, while a 200 with an empty body or with JSON lacking
        // audio counts as a decode failure.
        assertEquals(TtsErrorCode.TTS_ERROR_CODE_NETWORK_CONNECT_FAILED.code, runOnline("hi").getCode());
        failing.stop(0);
        HttpServer empty = answering(200, "");
        assertEquals(TtsErrorCode.TTS_ERROR_CODE_DECODE_FAIL.code, runOnline("hi").getCode());
        empty.stop(0);
        HttpServer garbled = answering(200, "{\"Response\":{}}");
        assertEquals(TtsErrorCode.TTS_ERROR_CODE_DECODE_FAIL.code, runOnline("hi").getCode());
        garbled.stop(0);

        // Back to the signature-checking server, now with a wrong key.
        SpeechApiServer.routeToPort(cloud.server.getAddress().getPort());
        TtsClient.getInstance().setSecretKey("wrong");
        OnlineTask task = new OnlineTask(new TtsRequest("hi", "t"), null);
        TtsResult refused = task.call();
        assertEquals(TtsErrorCode.TTS_ERROR_CODE_SERVER_RESPONSE_ERROR.code, refused.getCode());
        // The server's error code and message are kept on the result, and the parsed reply is also
        // kept on task.response.
        assertEquals("AuthFailure.SignatureFailure", refused.getServerError().getCode());
        assertEquals("The signature does not match.", refused.getServerError().getMessage());
        assertEquals("The signature does not match.", task.response.getErrorMessage());
        JSONObject reply = new JSONObject(refused.getServerError().getResponse()).getJSONObject("Response");
        assertEquals(reply.getString("RequestId"), task.response.getRequestId());
    }

    @Test
    public void tokenIsSignedAndSentOnlyWhenSet() throws Exception {
        // null means success; with no token set, the request carries no Token field.
        assertNull(runOnline("one"));
        assertFalse(cloud.requests.get(0).containsKey("Token"));
        TtsClient.getInstance().setToken("tok-1");
        assertNull(runOnline("two"));
        assertEquals("tok-1", cloud.requests.get(1).get("Token"));
    }

    @Test
    public void offlineEngineStaysBehindItsLicence() throws Exception {
        Recorder recorder = new Recorder();
        TtsConfig.getInstance().setContext(RuntimeEnvironment.getApplication());
        OfflineTtsEngine.getInstance().initialize(recorder);
        assertEquals(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_AUTH_FAILURE.code, recorder.errors.get(0).getCode());

        // The licence path, id and token are carried in encoding, sampleFormat and cacheDir, the
        // same three values later passed to authorizeLicense.
        TtsConfig.getInstance().encoding = "/data/licence.lic";
        TtsConfig.getInstance().sampleFormat = "lic-1";
        TtsConfig.getInstance().cacheDir = "token-1";
        OfflineTtsEngine.getInstance().initialize(recorder);
        assertEquals(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_AUTH_FAILURE.code, recorder.errors.get(1).getCode());
        // The licence check reports it as expired, which explains why the second initialize failed
        // too.
        AuthResponse licence = AuthClient.authorizeLicense(RuntimeEnvironment.getApplication(), "/data/licence.lic", "lic-1", "token-1");
        assertEquals(AuthErrorCode.OFFLINE_AUTH_EXPIRED.code, licence.getStatus().getCode());

        // Synthesis with a PCM callback that does nothing still fails on the licence.
        TtsResult result = OfflineTtsEngine.getInstance().synthesize(new TtsRequest("hi", "t"), (pcm, len) -> { });
        assertEquals(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_AUTH_FAILURE.code, result.getCode());
    }
}
