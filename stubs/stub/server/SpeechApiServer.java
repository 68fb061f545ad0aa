/*
 * Stand-in for the cloud speech API that OnlineTask.url names, which cannot be had here. A loopback
 * HTTP server that checks each TextToVoice request as the cloud does (Action, the HmacSHA1
 * signature made with the secret key registered for the SecretId, the Text) and answers audio made
 * from the Text (a plain stand-in for a renderer) or an Error response. Licence activation
 * (ActivateAuth) always refuses. The JVM reaches it through a setting: once per JVM a URL handler
 * is installed that sends https requests for the API's host to the port in the system property
 * "speech.api.port", which each new server sets to its own.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SpeechApiServer {
    public static final String HOST = "tts.tencentcloudapi.com";
    public static final String PORT_PROPERTY = "speech.api.port";

    public final HttpServer server;
    /** SecretId -> SecretKey */
    public final Map<String, String> secretKeys = new ConcurrentHashMap<>();
    /** The decoded parameters of each request, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public SpeechApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        routeToPort(server.getAddress().getPort());
    }

    public void register(String secretId, String secretKey) {
        secretKeys.put(secretId, secretKey);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Points the API's host at this machine's port; installs the URL handler the first time in the JVM.
     */
    public static synchronized void routeToPort(int port) throws IOException {
        boolean installed = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (installed) {
            return;
        }
        // Made before the factory is set, so it keeps the JDK's own https handler for other hosts.
        final URL plainHttps = new URL("https://" + HOST + "/");
        final URLStreamHandler route = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (HOST.equals(url.getHost())) {
                    return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                            Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
                }
                return new URL(plainHttps, url.toExternalForm()).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? route : null);
    }

    /**
     * 8 kHz 8-bit mono WAV: a tenth of a second of square wave per character, its pitch set by the character.
     */
    public static byte[] audioFor(String text) {
        int perChar = 800;
        int dataLen = text.length() * perChar;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        for (int i = 0; i < text.length(); i++) {
            int halfPeriod = 4 + text.charAt(i) % 40;
            for (int s = 0; s < perChar; s++) {
                wav.put((byte) ((s / halfPeriod) % 2 == 0 ? 200 : 56));
            }
        }
        return wav.array();
    }

    /**
     * This is always HmacSHA1 over the body parameters, whatever SignatureMethod says and even
     * when the request sends X-TC-Action. The cloud API also accepts HmacSHA256 and requests
     * signed in their Authorization header.
     */
    static String sign(String secretKey, Map<String, String> params) throws Exception {
        StringBuilder source = new StringBuilder("POST" + HOST + "/?");
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!entry.getKey().equals("Signature")) {
                source.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        source.setLength(source.length() - 1);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(source.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("Error", new JSONObject().put("Code", code).put("Message", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(params);
        String action = exchange.getRequestHeaders().getFirst("X-TC-Action");
        if (action == null) {
            action = params.get("Action");
        }
        JSONObject response;
        try {
            // Timestamp and Nonce are never checked here, while the cloud API refuses a request
            // whose Timestamp is stale.
            String secretKey = secretKeys.get(String.valueOf(params.get("SecretId")));
            String text = params.get("Text");
            if ("ActivateAuth".equals(action)) {
                response = error("AuthFailure.UnauthorizedOperation", "Licence activation is not available.");
            } else if (!"TextToVoice".equals(action)) {
                response = error("InvalidAction", "The action " + action + " does not exist.");
            } else if (secretKey == null) {
                response = error("AuthFailure.SecretIdNotFound", "The SecretId is not registered.");
            } else if (!sign(secretKey, params).equals(params.get("Signature"))) {
                response = error("AuthFailure.SignatureFailure", "The signature does not match.");
            } else if (text == null || text.isEmpty()) {
                response = error("InvalidParameter.Text", "Text is empty.");
            } else {
                // Codec, SampleRate, VoiceType, Speed and Volume are ignored here, and the audio
                // is always the 8 kHz WAV from audioFor. The cloud API shapes its audio by those
                // parameters.
                response = new JSONObject().put("Audio", Base64.getEncoder().encodeToString(audioFor(text)))
                        .put("SessionId", String.valueOf(params.get("SessionId")));
            }
            response.put("RequestId", UUID.randomUUID().toString());
            response = new JSONObject().put("Response", response);
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
