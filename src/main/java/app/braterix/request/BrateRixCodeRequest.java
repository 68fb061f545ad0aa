/*
 * Sends a code to the server as a POST to baseUrl plus ApiPath.codePath and maps the JSON reply
 * into a code response. JsonRequest.prepareRequest calls buildJsonBody and the two timeout getters
 * before the request is queued. The queue's result later reaches parseResponse, which hands it to
 * decodeResponse. The body carries the app key, OS name and version, a fixed SDK version string,
 * Build.BRAND, Build.MODEL and the code under "mc".
 */
package app.braterix.request;

import android.os.Build;

import cn.jiguang.jmlinksdk.core.network.request.Request;
import cn.jiguang.jmlinksdk.models.response.JMLinkCodeResponse;

import app.deeplink.sdk.ApiPath;
import braterix.sdk.core.log.Logger;
import sdk.storage.CheckUtil;
import sdk.storage.DeviceInfo;
import sdk.storage.JsonUtil;
import app.deeplink.sdk.core.network.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class BrateRixCodeRequest extends JsonRequest {
    public String code;

    public BrateRixCodeRequest(String baseUrl, String code, RequestCallback<JMLinkCodeResponse> callback) {
        super(HttpMethod.POST, baseUrl + ApiPath.codePath, callback);
        this.code = code;
    }

    @Override
    public JSONObject buildJsonBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ak", Logger.getInstance().appKey());
            jsonObject.put("os", DeviceInfo.osName());
            jsonObject.put("osv", DeviceInfo.osVersion());
            jsonObject.put("sv", "1.2.4");
            jsonObject.put("mb", Build.BRAND);
            jsonObject.put("mt", Build.MODEL);
            // The code field is read here, when the body is built, so a change to it after
            // construction but before prepareRequest is what gets sent.
            jsonObject.put("mc", code);
        } catch (JSONException e) {
            e.printStackTrace();
            // Only JSONException is caught; returning null makes prepareRequest report a build
            // failure through deliverError and skip queueing.
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public int getConnectTimeout() {
        return 10000;
    }

    @Override
    public int getReadTimeout() {
        return 10000;
    }

    /**
     * Returns null for a null result, a blank result.body, or JSON that fails to parse or map.
     * There is no cached or default fallback here.
     */
    public JMLinkCodeResponse decodeResponse(Request.Result result) {
        if (result == null) {
            return null;
        }

        JMLinkCodeResponse codeResponse = null;
        if (CheckUtil.isNotBlank(result.body)) {
            try {
                JSONObject jsonObject = new JSONObject(result.body);
                codeResponse = JsonUtil.fromJson(jsonObject, JMLinkCodeResponse.class);
                // code comes from result.status, not from the response JSON.
                codeResponse.code = result.status;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return codeResponse;
    }

    @Override
    public Object parseResponse(Request.Result result) {
        return decodeResponse(result);
    }
}
