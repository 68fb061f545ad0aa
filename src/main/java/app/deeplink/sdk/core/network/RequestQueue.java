/*
 * Sends deep-link requests over HttpURLConnection from one lazily created, process-wide queue.
 * add() hands each request to a single-thread executor, so requests go out strictly in the order
 * added and never overlap. On that thread perform() does the HTTP exchange and returns a
 * Request.Result, the request turns it into its own type with parseResponse, and the callback
 * receives that. Tests wait for all earlier requests by submitting an empty task to executor and
 * waiting on it.
 */
package app.deeplink.sdk.core.network;

import cn.jiguang.jmlinksdk.core.network.request.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests one at a time on a single background thread.
 */
public class RequestQueue {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * queue.
     */
    public static volatile RequestQueue instance;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static RequestQueue getInstance() {
        if (instance == null) {
            synchronized (RequestQueue.class) {
                if (instance == null) {
                    instance = new RequestQueue();
                }
            }
        }
        return instance;
    }

    /**
     * The decoded reply goes to the request's callback, when it has one.
     */
    public <T> void add(final Request<T> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // parseResponse always gets a Result, even when the network failed, so it must
                // cope with status 0 and a null body.
                T response = request.parseResponse(perform(request));
                if (request.callback != null) {
                    request.callback.onResponse(response);
                }
            }
        });
    }

    /**
     * Status 0 and a null body when no response arrives.
     */
    public Request.Result perform(Request<?> request) {
        Request.Result result = new Request.Result();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method.name());
            // A timeout left at 0 means HttpURLConnection waits without limit.
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            if (request.body != null) {
                // Output must be enabled before getOutputStream; without a body nothing is written
                // and no Content-Type is set.
                connection.setDoOutput(true);
                if (request.json) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }
                OutputStream out = connection.getOutputStream();
                out.write(request.body.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so a 404 reply body still
            // reaches parseResponse; getErrorStream can return null, which leaves body null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int len; (len = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, len);
                }
                in.close();
                result.body = bytes.toString("UTF-8");
            }
            // Status is recorded only after the body is fully read, so a read failure never yields
            // a status without its body.
            result.status = status;
        } catch (IOException e) {
            // Any IOException, a timeout included, discards partial state and returns status 0
            // with a null body.
            result = new Request.Result();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
