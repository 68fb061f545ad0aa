/*
 * Reports a wake-up link to baseUrl plus ApiPath.wakePath as a POST with no callback, and
 * parseResponse discards any reply. The body carries the mw_wid query value as "wakeId" when
 * present, plus the OS, device, SDK version and app key fields.
 */
package app.braterix.request;

import android.net.Uri;
import android.os.Build;

import cn.jiguang.jmlinksdk.core.network.request.Request;

import app.deeplink.sdk.ApiPath;
import braterix.sdk.core.log.Logger;
import sdk.storage.CheckUtil;
import sdk.storage.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 唤醒数据上报
 */
public class WakeRequest extends JsonRequest<Object> {
    public Uri uri;

    public WakeRequest(String baseUrl, Uri uri) {
        super(HttpMethod.POST, baseUrl + ApiPath.wakePath, null);
        this.uri = uri;
    }

    @Override
    public JSONObject buildJsonBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The Uri is read when the body is built; only JSONException is caught, so uri must
            // not be null at that point.
            if (CheckUtil.isNotEmpty(uri.getQueryParameter("mw_wid"))) {
                jsonObject.put("wakeId", uri.getQueryParameter("mw_wid"));
            }
            jsonObject.put("os", DeviceInfo.osName());
            jsonObject.put("osv", DeviceInfo.osVersion());
            jsonObject.put("sv", "1.2.4");
            jsonObject.put("mb", Build.BRAND);
            jsonObject.put("mt", Build.MODEL);
            jsonObject.put("ak", Logger.getInstance().appKey());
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

    @Override
    public Object parseResponse(Request.Result result) {
        // Returning null for every result means nothing in the wake endpoint's reply is decoded.
        return null;
    }
}
