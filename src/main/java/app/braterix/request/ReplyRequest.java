/*
 * Posts a device profile to baseUrl plus ApiPath.replyPath and maps the JSON reply to a
 * ReplyResponse. Unlike the other requests here, the caller chooses both timeouts and a first-open
 * flag. The body reads device data through DeviceInfo with LinkCore.appContext at build time. A
 * nested deviceInfo object carries extra hardware details and a timestamp.
 */
package app.braterix.request;

import cn.jiguang.jmlinksdk.core.network.request.Request;
import cn.jiguang.jmlinksdk.models.response.ReplyResponse;

import app.deeplink.sdk.ApiPath;
import braterix.sdk.core.log.Logger;
import app.deeplink.sdk.core.LinkCore;
import sdk.storage.CheckUtil;
import sdk.storage.DeviceInfo;
import sdk.storage.JsonUtil;
import app.deeplink.sdk.core.network.RequestCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记忆匹配请求
 */
public class ReplyRequest extends JsonRequest {

    /**
     * Passed to setConnectTimeout by prepareRequest through getConnectTimeout; nothing here checks
     * the value, so zero or negative numbers reach the request as given.
     */
    public int connectTimeout;
    public int readTimeout;
    /**
     * Sent as "fsApp": true becomes 1 and false becomes 0.
     */
    public boolean fsAppFlag;

    /**
     * @param baseUrl         接口基础地址
     * @param connectTimeout  链接超时时间
     * @param readTimeout     读取超时时间
     * @param fsAppFlag       是否为首次打开应用
     * @param requestCallback RequestCallback
     */
    public ReplyRequest(String baseUrl, int connectTimeout, int readTimeout, boolean fsAppFlag, RequestCallback<ReplyResponse> requestCallback) {
        super(HttpMethod.POST, baseUrl + ApiPath.replyPath, requestCallback);
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.fsAppFlag = fsAppFlag;
    }

    @Override
    public JSONObject buildJsonBody() {
        JSONObject jsonObject = new JSONObject();
        JSONObject deviceInfoObj = null;
        try {
            jsonObject.put("ak", Logger.getInstance().appKey());
            jsonObject.put("av", DeviceInfo.appVersion(LinkCore.appContext));
            jsonObject.put("sv", "1.2.4");
            jsonObject.put("fp", DeviceInfo.fingerprint(LinkCore.appContext));
            jsonObject.put("d", DeviceInfo.deviceId(LinkCore.appContext));
            jsonObject.put("os", DeviceInfo.osName());
            jsonObject.put("osv", DeviceInfo.osVersion());
            jsonObject.put("mf", DeviceInfo.manufacturer());
            jsonObject.put("sr", DeviceInfo.screenResolution(LinkCore.appContext));

            deviceInfoObj = new JSONObject();
            deviceInfoObj.put("dpr", DeviceInfo.dpr(LinkCore.appContext));
            // Taken when the body is built, which happens in prepareRequest during enqueue, not at
            // construction.
            deviceInfoObj.put("t", System.currentTimeMillis());
            List<String> localIpList = DeviceInfo.localIps();
            // The localIP key is left out entirely when CheckUtil.isNotEmpty rejects the list, so
            // the server sees no key rather than an empty array; two addresses become a
            // two-element array in list order.
            if (CheckUtil.isNotEmpty(localIpList)) {
                JSONArray localIpArr = new JSONArray();
                for (String ipItem : localIpList) {
                    localIpArr.put(ipItem);
                }
                deviceInfoObj.put("localIP", localIpArr);
            }
            deviceInfoObj.put("brand", DeviceInfo.brand());
            deviceInfoObj.put("model", DeviceInfo.model());
            deviceInfoObj.put("buildId", DeviceInfo.buildId());
            deviceInfoObj.put("memory", DeviceInfo.memory(LinkCore.appContext));

            // The nested object is attached only after all its fields are set; a JSONException
            // anywhere discards the whole body and returns null.
            jsonObject.put("deviceInfo", deviceInfoObj);
            jsonObject.put("fsApp", fsAppFlag ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * result.status is not copied, so the response holds only the parsed JSON fields.
     */
    public ReplyResponse decodeResponse(Request.Result result) {
        if (result == null) {
            return null;
        }
        ReplyResponse replyResponse = null;
        // A blank body gives null with no cached or default fallback, and a mapping error is
        // logged and also gives null.
        if (CheckUtil.isNotBlank(result.body)) {
            try {
                JSONObject jsonObject = new JSONObject(result.body);
                replyResponse = JsonUtil.fromJson(jsonObject, ReplyResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return replyResponse;
    }

    @Override
    public Object parseResponse(Request.Result result) {
        return decodeResponse(result);
    }
}
