/*
 * Holds process-wide synthesis settings in one lazily created singleton: mode, context,
 * credentials, region, timeouts, the mixed-mode retry interval and a sorted map of request
 * parameters. TtsClient writes into it, and tasks read it when they run, so a change made between
 * requests affects later ones. Only the instance reference is volatile.
 */
package tts.client.engine;

import android.content.Context;

import com.tencent.cloud.libqcloudtts.TtsMode;

import java.util.Map;
import java.util.TreeMap;

public class TtsConfig {
    /**
     * Online is the mode until init sets another one.
     */
    public TtsMode mode = TtsMode.ONLINE;
    public volatile static TtsConfig instance;

    public String resourcePath = null;

    public String appId = "";
    public String region = "ap-shanghai";

    public String secretId;
    public String secretKey;
    public String token;
    public String serviceEndpoint;

    /**
     * 请求响应的connect超时
     */
    public int connectTimeout = 15 * 1000;

    /**
     * 请求响应的read超时
     */
    public int readTimeout = 30 * 1000;
    public Long timestamp;
    /**
     * 混合模式下重试在线合成的间隔(单位秒)
     */
    public int quotaInterval = 300;

    public Context context;

    public float volume = 1.0f;
    public float speed = 1.0f;
    public String language = null;
    public String speakerName = null;

    public String userAgent = "";
    public String accountId = null;
    public String cacheDir = null;
    public String encoding = null;
    public String sampleFormat = null;
    public boolean enabled = false;

    /**
     * 离线授权时是否强制重新激活
     */
    public boolean forceActivate = false;
    /**
     * 离线模型路径
     */
    public String modelPath = null;

    /**
     * A TreeMap keeps keys sorted, so parameters iterate in key order; values mix Float, Integer
     * and String.
     */
    public final Map<String, Object> params = new TreeMap<>();

    public static TtsConfig getInstance() {
        if (instance == null) {
            synchronized (TtsConfig.class) {
                if (instance == null) {
                    instance = new TtsConfig();
                    // Defaults are set once, when the instance is created; setVoiceType or
                    // setIntParam with the same key overwrites the voice.
                    instance.getParams().put("Codec", "mp3");
                    instance.getParams().put("VoiceType", 1001);
                }
            }
        }
        return instance;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getSecretId() {
        return this.secretId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public void setMode(TtsMode mode) {
        this.mode = mode;
    }

    public TtsMode getMode() {
        return this.mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isForceActivate() {
        return forceActivate;
    }

    public String getModelPath() {
        return modelPath;
    }

    public int getQuotaInterval() {
        return quotaInterval;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Context getContext() {
        return context;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getLanguage() {
        return language;
    }

    public String getSpeakerName() {
        return speakerName;
    }

    public String getSampleFormat() {
        return sampleFormat;
    }

    public String getAccountId() {
        return accountId;
    }

    public float getSpeed() {
        return speed;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Returns the live map, not a copy, so writes through it affect every later request.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getRegion() {
        return region;
    }

    public String getAppId() {
        return appId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
