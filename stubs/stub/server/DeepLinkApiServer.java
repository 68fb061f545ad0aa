/*
 * Stand-in for the deep-link API server (the base address SdkConfigHelper.defaultAddr), which
 * cannot be had here. It serves the five ApiPath paths on loopback and answers only from what the
 * caller registered per app key ("ak"): a config, links (link key -> params) and the fingerprints
 * that opened a link's web page. A miss is 404 with an empty body; wake reports are recorded.
 */
package stub.server;

import app.deeplink.sdk.ApiPath;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class DeepLinkApiServer {
    public final HttpServer server;
    /** http://127.0.0.1:PORT/ */
    public final String baseUrl;
    public final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    /** "ak|linkKey" -> the link's params */
    public final Map<String, Map<String, String>> links = new ConcurrentHashMap<>();
    /** "ak|fingerprint" -> the link key that this fingerprint opened */
    public final Map<String, String> clicks = new ConcurrentHashMap<>();
    public final List<JSONObject> wakeReports = new CopyOnWriteArrayList<>();

    public DeepLinkApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void setConfig(String appKey, JSONObject config) {
        configs.put(appKey, config);
    }

    public void addLink(String appKey, String linkKey, Map<String, String> params) {
        links.put(appKey + "|" + linkKey, params);
    }

    /** The link's web page was opened by a device with this fingerprint. */
    public void click(String appKey, String linkKey, String fingerprint) {
        clicks.put(appKey + "|" + fingerprint, linkKey);
    }

    public void stop() {
        server.stop(0);
    }

    private String params(String appKey, String linkKey) throws Exception {
        Map<String, String> params = linkKey == null ? null : links.get(appKey + "|" + linkKey);
        return params == null ? null : new JSONObject().put("params", new JSONObject(params)).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String appKey = body.optString("ak");
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals(ApiPath.sdkConfigPath)) {
                JSONObject config = configs.get(appKey);
                reply = config == null ? null : config.toString();
            } else if (path.equals(ApiPath.codePath)) {
                reply = params(appKey, body.optString("mc"));
            } else if (path.equals(ApiPath.remotePath)) {
                String linkPath = URI.create(body.optString("lp")).getPath();
                reply = linkPath == null ? null : params(appKey, linkPath.substring(linkPath.lastIndexOf('/') + 1));
            } else if (path.equals(ApiPath.replyPath)) {
                reply = params(appKey, clicks.get(appKey + "|" + body.optString("fp")));
            } else if (path.equals(ApiPath.wakePath)) {
                wakeReports.add(body);
                reply = "";
            } else {
                reply = null;
            }
        } catch (Exception e) {
            reply = null;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
