/*
 * Decides when the cached SDK config must be fetched again and reads settings from it, falling
 * back to built-in defaults held in static fields. needsRefresh compares the last fetch time in
 * LinkPreferences with the current time in seconds. getClipPatterns parses the stored config JSON,
 * and buildDefaultResponse copies the static defaults into a new SdkConfigResponse.
 */
package sdk.storage;

import cn.jiguang.jmlinksdk.models.response.SdkConfigResponse;

import braterix.sdk.core.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SdkConfigHelper {
    /**
     * 86400, one day in seconds, matching the seconds-based clock used in needsRefresh.
     */
    public static int refreshInterval = 1 * 60 * 60 * 24; // 1day
    public static int startTag = 0;
    public static List<String> domains = Arrays.asList("*.link-a.example", "*.link-b.example", "*.link-c.example");
    public static String defaultAddr = "https://sdk-api.example/";
    public static int schemeTag = 1;
    public static int linkTag = 4;
    public static int clipTag = 1;
    public static int gcetTag = 1;

    /**
     * Returns true for a null response, for startTag 1, for a stored time in the future, or once
     * refresh seconds have passed. For example, stored 1000, now 90000 and refresh 86400 give
     * 89000 ≥ 86400, so a refresh is due. The null check comes first, so the last test never
     * dereferences null.
     */
    public static boolean needsRefresh(SdkConfigResponse sdkConfigResponse) {

        if (sdkConfigResponse == null || sdkConfigResponse.startTag == 1
                // 如果没有读取过，则直接读
                || LinkPreferences.getInstance().getLastSdkConfigTime() > SysUtil.currentTimeSeconds() // 如果刷新时间为未来时间，可能时间被修改，直接刷
                || SysUtil.currentTimeSeconds() - LinkPreferences.getInstance().getLastSdkConfigTime() >= sdkConfigResponse.refresh) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the patterns from the stored config followed by one fixed pattern that is always
     * appended last. A parse failure is logged, and only the fixed pattern is returned.
     */
    public static List<String> getClipPatterns() {
        List<String> result = new ArrayList<>();
        String clipPatterns = LinkPreferences.getInstance().getSdkConfig();
        if (CheckUtil.isNotEmpty(clipPatterns)) {
            try {
                JSONObject jsonObj = new JSONObject(clipPatterns);
                SdkConfigResponse sdkConfigResponse = JsonUtil.fromJson(jsonObj, SdkConfigResponse.class);
                if (CheckUtil.isNotEmpty(sdkConfigResponse.clipPatterns)) {
                    result.addAll(sdkConfigResponse.clipPatterns);
                }
            } catch (Exception ce) {
                Logger.getInstance().error("SdkConfigHelper", "parse sdkConfig error", ce);
            }
        }
        result.add("\u20b49\u20b4");
        return result;
    }

    /**
     * Only the value 1 enables clipping; a null response falls back to the static default.
     */
    public static boolean isClipEnabled(SdkConfigResponse sdkConfigResponse) {
        if (sdkConfigResponse != null) {
            return sdkConfigResponse.clipTag == 1;
         } else {
            return SdkConfigHelper.clipTag == 1;
        }
    }

    /**
     * Same rule as isClipEnabled, applied to the gcet field.
     */
    public static boolean isGcetEnabled(SdkConfigResponse sdkConfigResponse) {
        if (sdkConfigResponse != null) {
            return sdkConfigResponse.gcet == 1;
        } else {
            return SdkConfigHelper.gcetTag == 1;
        }
    }

    /**
     * The response's addr is returned even if it is null; defaultAddr is used only when the
     * response itself is null.
     */
    public static String getAddress(SdkConfigResponse sdkConfigResponse){
        if(sdkConfigResponse != null) return sdkConfigResponse.addr;
        else return defaultAddr;
    }

    /**
     * The domains list is shared by reference with the static field, not copied.
     */
    public static SdkConfigResponse buildDefaultResponse(){
        SdkConfigResponse result = new SdkConfigResponse();
        result.refresh = refreshInterval;
        result.startTag = startTag;
        result.domains = domains;
        result.addr = defaultAddr;
        result.schemeTag = schemeTag;
        result.linkTag = linkTag;
        result.clipTag = clipTag;
        result.gcet = gcetTag;
        return result;
    }



}
