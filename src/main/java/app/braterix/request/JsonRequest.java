/*
 * Base for requests with a JSON body. A subclass supplies the body and both timeouts, and enqueue
 * hands the request to RequestQueue only after prepareRequest has built the body and applied the
 * timeouts.
 */
package app.braterix.request;

import cn.jiguang.jmlinksdk.api.exceptions.JMLinkException;
import cn.jiguang.jmlinksdk.core.network.request.Request;

import app.deeplink.sdk.core.network.RequestCallback;
import app.deeplink.sdk.core.network.RequestQueue;

import org.json.JSONObject;

/**
 * json形式的接口请求父类
 */
public abstract class JsonRequest<T> extends Request<T> {
    public JsonRequest(HttpMethod method, String url, RequestCallback<T> callback) {
        super(method, url, callback, true);
    }

    public void enqueue() {
        // A request whose body fails to build is never added to the queue; prepareRequest has
        // already passed the error to deliverError.
        if (prepareRequest()) {
            RequestQueue.getInstance().add(this);
        }
    }

    /**
     * 准备初始请求体
     *
     * @return 是否成功
     */
    public final boolean prepareRequest() {
        // The body and both timeouts are applied only when a body builds. On failure, deliverError
        // gets the exception instead.
        boolean isSuccess;
        JSONObject jsonObject = buildJsonBody();
        if (jsonObject != null) {
            isSuccess = true;
            setBody(jsonObject);
            setConnectTimeout(getConnectTimeout());
            setReadTimeout(getReadTimeout());
        } else {
            isSuccess = false;
            deliverError(new JMLinkException("build body failed exception"));
        }
        return isSuccess;
    }

    /**
     * @return 请求体json对象
     */
    public abstract JSONObject buildJsonBody();

    /**
     * ReplyRequest returns the value given to its constructor; the other request classes here
     * return 10000.
     */
    public abstract int getConnectTimeout();

    public abstract int getReadTimeout();
}
