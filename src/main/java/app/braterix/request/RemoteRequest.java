/*
 * Posts the incoming link Uri to baseUrl plus ApiPath.remotePath and maps the JSON reply to a
 * RemoteResponse. The body holds the same app and device fields as the code request, plus the full
 * Uri string under "lp". It also holds the mw_wid query value under "wakeId" when the Uri has one.
 */
package app.braterix.request;

import android.net.Uri;
import android.os.Build;

import cn.jiguang.jmlinksdk.core.network.request.Request;
import cn.jiguang.jmlinksdk.models.response.RemoteResponse;

import app.deeplink.sdk.ApiPath;
import braterix.sdk.core.log.Logger;
import sdk.storage.CheckUtil;
import sdk.storage.DeviceInfo;
import sdk.storage.JsonUtil;
import app.deeplink.sdk.core.network.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程回链请求
 */
public class RemoteRequest extends JsonRequest {
    public Uri uri;

    public RemoteRequest(String baseUrl, Uri uri, RequestCallback<RemoteResponse> callback) {
        super(HttpMethod.POST, baseUrl + ApiPath.remotePath, callback);
        this.uri = uri;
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
            // uri must be non-null when the body is built: only JSONException is caught, so a null
            // uri throws out of buildJsonBody instead of producing a null body.
            jsonObject.put("lp", uri.toString());
            // For a link ending in ?mw_wid=abc, "wakeId" is "abc"; the key is added only when
            // CheckUtil.isNotEmpty accepts the parameter value, otherwise the server sees no
            // wakeId at all.
            if (CheckUtil.isNotEmpty(uri.getQueryParameter("mw_wid"))) {
                jsonObject.put("wakeId", uri.getQueryParameter("mw_wid"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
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
     * Unlike the config and code decoders, result.status is not copied into the response.
     */
    public RemoteResponse decodeResponse(Request.Result result) {
        if (result == null) {
            return null;
        }
        RemoteResponse remoteResponse = null;
        // A blank body yields null with no fallback. A body that parses but fails mapping also
        // yields null, because the exception is only logged.
        if (CheckUtil.isNotBlank(result.body)) {
            try {
                JSONObject jsonObject = new JSONObject(result.body);
                remoteResponse = JsonUtil.fromJson(jsonObject, RemoteResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return remoteResponse;
    }

    @Override
    public Object parseResponse(Request.Result result) {
        return decodeResponse(result);
    }
}
