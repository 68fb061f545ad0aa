/*
 * Fetches the SDK configuration by posting app and device fields to baseUrl plus
 * ApiPath.sdkConfigPath. decodeResponse prefers the server body. When the body is blank and the
 * status is 0, it falls back to the config string stored in LinkPreferences, and if none is
 * stored, to SdkConfigHelper's default. Every non-null result carries result.status as its code.
 */
package app.braterix.request;

import android.os.Build;

import cn.jiguang.jmlinksdk.core.network.request.Request;
import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;

import app.deeplink.sdk.ApiPath;
import braterix.sdk.core.log.Logger;
import sdk.storage.CheckUtil;
import sdk.storage.DeviceInfo;
import sdk.storage.JsonUtil;
import sdk.storage.LinkPreferences;
import sdk.storage.SdkConfigHelper;
import app.deeplink.sdk.core.network.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK配置拉取
 */
public class SdkConfigRequest extends JsonRequest {

    public SdkConfigRequest(String baseUrl, RequestCallback<SdkConfigResponse> callback) {
        super(HttpMethod.POST, baseUrl + ApiPath.sdkConfigPath, callback);
    }

    @Override
    public JSONObject buildJsonBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ak", Logger.getInstance().appKey());
            jsonObject.put("os", DeviceInfo.osName());
            // Unlike the other requests here, the OS version comes straight from
            // Build.VERSION.RELEASE rather than DeviceInfo.osVersion.
            jsonObject.put("osv", Build.VERSION.RELEASE);
            jsonObject.put("sv", "1.2.4");
            jsonObject.put("mb", Build.BRAND);
            jsonObject.put("mt", Build.MODEL);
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
     * Returns null for a null result, for a result.body that fails to parse, or for a blank
     * result.body when result.status is not 0.
     */
    public SdkConfigResponse decodeResponse(Request.Result result) {
        if (result == null) {
            return null;
        }

        SdkConfigResponse configResponse = null;
        // 从网络获取到配置
        if (CheckUtil.isNotBlank(result.body)) {
            try {
                JSONObject jsonObject = new JSONObject(result.body);
                configResponse = JsonUtil.fromJson(jsonObject, SdkConfigResponse.class);
                // code is taken from result.status and replaces any value the JSON mapping set.
                configResponse.code = result.status;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 没有获取到且返回码为0时，判断sp中是否有缓存配置，没有缓存则赋予默认配置
            int resultCode = result.status;
            // The cache and default fallback applies only when result.status is exactly 0.
            if (resultCode == 0) {
                // 判断sp缓存配置
                String sdkConfig = LinkPreferences.getInstance().getSdkConfig();
                // Trace with status 0 and a blank body: a stored config string is parsed and given
                // code 0, a stored string that fails to parse returns null, and no stored string
                // returns the default response with code 0.
                if (CheckUtil.isNotEmpty(sdkConfig)) {
                    try {
                        JSONObject jsonObject = new JSONObject(sdkConfig);
                        configResponse = JsonUtil.fromJson(jsonObject, SdkConfigResponse.class);
                        configResponse.code = resultCode;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The default response is not written back to LinkPreferences here, so a later
                    // call with the same blank reply builds it again.
                    configResponse = SdkConfigHelper.buildDefaultResponse();
                    // 状态码沿用返回码
                    configResponse.code = resultCode;
                }
            }
        }

        return configResponse;
    }

    @Override
    public Object parseResponse(Request.Result result) {
        return decodeResponse(result);
    }
}
