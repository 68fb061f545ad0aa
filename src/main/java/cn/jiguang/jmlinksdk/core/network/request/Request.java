/*
 * Base of each HTTP request that RequestQueue sends. Subclasses fix method, URL, callback and JSON
 * flag at construction, may set a body and timeouts before sending, and turn the raw Result into T
 * in parseResponse. Timeouts stay 0 until set, which the queue's connection treats as no limit.
 */
package cn.jiguang.jmlinksdk.core.network.request;

import cn.jiguang.jmlinksdk.api.exceptions.JMLinkException;

import app.deeplink.sdk.core.network.RequestCallback;

import org.json.JSONObject;

/**
 * 接口请求基类，由 RequestQueue 发送
 */
public abstract class Request<T> {
    /**
     * The only method; RequestQueue passes its name() to setRequestMethod.
     */
    public enum HttpMethod {
        POST
    }

    /**
     * 请求结果: status 为 HTTP 状态码(没有响应时为 0)，body 为响应体(没有时为 null)
     */
    public static class Result {
        public int status;
        public String body;
    }

    public final HttpMethod method;
    public final String url;
    public final RequestCallback<T> callback;
    /**
     * true 时请求体以 application/json 发送
     */
    public final boolean json;
    /**
     * Null means no body is written; otherwise its toString() is sent as UTF-8.
     */
    public JSONObject body;
    public int connectTimeout;
    public int readTimeout;

    public Request(HttpMethod method, String url, RequestCallback<T> callback, boolean json) {
        this.method = method;
        this.url = url;
        this.callback = callback;
        this.json = json;
    }

    /** 设置请求体 **/
    public void setBody(JSONObject body) {
        this.body = body;
    }

    /** 设置连接超时(毫秒) **/
    public void setConnectTimeout(int connectTimeoutMs) {
        this.connectTimeout = connectTimeoutMs;
    }

    /** 设置读取超时(毫秒) **/
    public void setReadTimeout(int readTimeoutMs) {
        this.readTimeout = readTimeoutMs;
    }

    /** 请求失败，交给回调 **/
    public void deliverError(JMLinkException e) {
        // With no callback the error is dropped.
        if (callback != null) {
            callback.onFailure(e);
        }
    }

    /** 解析请求结果 **/
    public abstract T parseResponse(Result result);
}
