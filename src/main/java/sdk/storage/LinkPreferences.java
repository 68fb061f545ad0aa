/*
 * Wraps one private SharedPreferences file with typed getters and setters for SDK state: session
 * id and time, the cached SDK config with its fetch time and version, deep-link params and dynamic
 * params. Every access goes through getPrefs, so LinkCore.appContext must be set first. Until
 * then, writes are dropped silently and reads return "" or 0. Writes use apply, so they reach disk
 * in the background.
 */
package sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.deeplink.sdk.core.LinkCore;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkPreferences {

    public final String yybKey = "mw_mlink_yyb";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile LinkPreferences instance;

    /**
     * File name passed to getSharedPreferences; changing it, or any key below, leaves values
     * already stored out of reach.
     */
    public final String prefsName = "persistent_data";

    public final String responseKey = "mw_mLink_response";

    /**
     * Key of the comma-joined string built by saveParams and returned by getParams.
     */
    public final String paramsKey = "mw_mLink_p";
    /**
     * Key of the JSON object written by saveDynParams and read back by getDynParams.
     */
    public final String dynParamsKey = "mw_mlink_dynp";

    /**
     * Keys for the cached SDK config JSON, the time it was stored and its version string.
     */
    public final String sdkConfigKey = "braterix_sdk_config";
    public final String lastSdkConfigTimeKey = "last_sdk_config_time";
    public final String sdkConfigVersionKey = "sdk_config_veriosn";


    public LinkPreferences() {
    }

    public static LinkPreferences getInstance() {
        if (instance == null) {
            synchronized (LinkPreferences.class) {
                if (instance == null) {
                    instance = new LinkPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * Callers should store seconds, because SdkConfigHelper.needsRefresh compares this value with
     * SysUtil.currentTimeSeconds.
     */
    public void setLastSdkConfigTime(long time) {
        putLong(lastSdkConfigTimeKey,time);
    }

    /**
     * Returns 0 when the key was never written or prefs are unavailable, which makes needsRefresh
     * see a huge elapsed time and refresh.
     */
    public long getLastSdkConfigTime(){
        return getLong(lastSdkConfigTimeKey);
    }

    public String getSdkConfigVersion(){
        return getString(sdkConfigVersionKey);
    }

    public void setSdkConfigVersion(String version) {
        putString(sdkConfigVersionKey,version);
    }

    public void setSdkConfig(String data) {
        putString(sdkConfigKey, data);
    }

    public String getSdkConfig() {
        return getString(sdkConfigKey);
    }

    /**
     * Returns null when LinkCore.appContext is unset or when opening the file throws
     * OutOfMemoryError, so every caller must check for null.
     */
    public final SharedPreferences getPrefs() {
        Context context = LinkCore.appContext;

        if (context == null) {
            return null;
        }

        try {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        } catch (OutOfMemoryError oom) {
            return null;
        }
    }

    /**
     * No-op when getPrefs returns null; apply updates the in-memory copy at once and writes to
     * disk asynchronously.
     */
    public void putString(String key, String value) {
        SharedPreferences prefs = getPrefs();

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getSessionId() {
        return getString("sp_session_id");
    }

    /**
     * Same lookup as getString; getDynParams uses it to fetch the stored JSON text.
     */
    public String getRawString(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return prefs.getString(key, "");
        }
        return "";
    }

    /**
     * A missing key and unavailable prefs both yield "", so callers cannot tell them apart.
     */
    public String getString(String key) {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? prefs.getString(key, "") : "";
    }

    public void saveSessionId(String sid) {
        this.putString("sp_session_id", sid);
    }

    public long getSessionTime() {
        return this.getLong("sp_session_time");
    }

    /**
     * Stores wall-clock milliseconds, unlike the config fetch time, which needsRefresh treats as
     * seconds.
     */
    public void saveSessionTime() {
        this.putLong("sp_session_time", System.currentTimeMillis());
    }

    public String getResponseJson() {
        return this.getString(this.responseKey);
    }

    /**
     * Behaves the same as putString.
     */
    public void saveString(String key, String value) {
        SharedPreferences preferences = getPrefs();
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Always writes four fields joined by three commas, with empty or null fields left blank. For
     * example, scheme "app", source null, data "x" and time "12" give "app,,x,12".
     */
    public void saveParams(String scheme, String source, String data, String time) {
        StringBuilder builder = new StringBuilder();
        // 如果参数为空，则把空串给进去
        if (!TextUtils.isEmpty(scheme)) {
            builder.append(scheme);
        }
        builder.append(",");
        if (!TextUtils.isEmpty(source)) {
            builder.append(source);
        }
        builder.append(",");
        if (!TextUtils.isEmpty(data)) {
            builder.append(data);
        }
        builder.append(",");
        if (!TextUtils.isEmpty(time)) {
            builder.append(time);
        }
        putString(paramsKey, builder.toString());
    }

    /**
     * Replaces the whole stored map rather than merging with what is already saved.
     */
    public void saveDynParams(Map<String, String> bundle) {
        String jsonStr = JsonUtil.toJson(bundle);
        putString(dynParamsKey, jsonStr);
    }

    public boolean containsKey(String key) {
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            return preferences.contains(key);
        }
        return false;
    }

    /**
     * value must be non-null, because it is unboxed for editor.putLong.
     */
    public void putLong(String key, Long value) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Returns 0 when the key is absent or prefs are unavailable.
     */
    public Long getLong(String key) {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? prefs.getLong(key, 0) : 0;
    }

    /**
     * defaultValue is unboxed for prefs.getLong, so it must be non-null whenever prefs are
     * available.
     */
    public Long getLongOrDefault(String key, Long defaultValue) {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Long.valueOf(prefs.getLong(key, defaultValue)) : defaultValue;
    }

    public String getParams() {
        return getString(paramsKey);
    }

    /**
     * Falls back to a new empty HashMap when the stored text fails to parse as JSON or when
     * fromJson returns null. The JSONException is swallowed without logging.
     */
    public Map<String, String> getDynParams() {
        String strParams = getRawString(dynParamsKey);
        Map<String, String> result = null;
        try {
            result = JsonUtil.fromJson(new JSONObject(strParams));
        } catch (JSONException ex) {
        }
        return result != null ? result : new HashMap<String, String>();
    }

    /**
     * No-op when prefs are unavailable; otherwise the removal is applied asynchronously like the
     * other writes.
     */
    public void removeKey(String key) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }
}
