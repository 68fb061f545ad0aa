/*
 * Exposes a process-wide entry point for speech synthesis. init stores the application context and
 * mode in the shared TtsConfig and creates the TtsRequestExecutor once. For offline or mixed mode
 * it either reports that offline is unsupported or starts the offline engine on a background
 * thread. The setters write credentials and request parameters into the same TtsConfig singleton,
 * which tasks read when they run, so they should be called before synthesize. synthesize and
 * cancel delegate to the executor; before init, synthesize returns an UNINITIALIZED result and
 * cancel returns null.
 */
package tts.client;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tencent.cloud.libqcloudtts.TtsErrorCode;
import com.tencent.cloud.libqcloudtts.TtsMode;

import tts.client.engine.TtsConfig;
import tts.client.engine.TtsRequestExecutor;
import tts.offline.synth.OfflineTtsEngine;

public class TtsClient {

    public TtsRequestExecutor engine;
    /**
     * volatile plus the double check in getInstance lets only one TtsClient be created even when
     * several threads call it at once.
     */
    public volatile static TtsClient instance;

    public static TtsClient getInstance() {
        if (instance == null) {
            synchronized (TtsClient.class) {
                if (instance == null) {
                    instance = new TtsClient();
                }
            }
        }
        return instance;
    }

    /**
     * 取消任务
     * @return TtsResult
     */
    public TtsResult cancel() {
        // null here means either that cancelling succeeded or that init has not created an
        // executor yet.
        return engine != null ? engine.cancel() : null;
    }

    /**
     * 初始化引擎
     * @param context - Application Context
     * @param mode - 合成模式: 在线、离线或混合模式(优先在线，失败时自动降级离线)
     * @param callback - 回调接口
     */
    public void init(Context context, TtsMode mode, TtsCallback callback) {
        // The application context is stored rather than the one passed in, and later tasks read it
        // from the shared config.
        TtsConfig.getInstance().setContext(context.getApplicationContext());
        TtsConfig.getInstance().setMode(mode);
        // Only the first init creates the executor, so the callback given on later calls is
        // ignored, while the mode is still updated each time.
        if(engine == null) {
            engine = new TtsRequestExecutor(callback);
        }

        if(mode == TtsMode.OFFLINE || mode == TtsMode.MIX) {
            if (TtsFlags.offlineUnsupported) {
                if(callback != null) {
                    TtsResult error = new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_NOSUPPORT);
                    callback.onError(error, "", "");
                }
                // The executor and mode are already set at this point, so a later synthesize in
                // this mode fails with OFFLINE_NOSUPPORT instead of queueing.
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OfflineTtsEngine.getInstance().initialize(callback);
                }
            }).start();
        }
    }
    /** 设置 appId **/
    public void setAppId(String appId) {
        TtsConfig.getInstance().setAppId(appId);
    }

    /**
     * 设置时间戳
     * @param timestamp 时间戳
     */
    public void setTimestamp(Long timestamp) {
        TtsConfig.getInstance().setTimestamp(timestamp);
    }

    /**
     * 通用方法：设置浮点类型的合成请求参数。
     * @param key 配置项名字
     * @param value 浮点数
     */
    public void setFloatParam(@NonNull String key, float value) {
        // The parameter map is shared by all later requests, and putting an existing key
        // overwrites its earlier value.
        TtsConfig.getInstance().getParams().put(key, value);
    }

    /** 通用方法：设置整型的合成请求参数 **/
    public void setIntParam(@NonNull String key, int value) {
        TtsConfig.getInstance().getParams().put(key, value);
    }

    /** 便捷方法：设置语速 **/
    public void setSpeed(float value) { setFloatParam("Speed", value); }

    /** 便捷方法：设置音色 **/
    public void setVoiceType(int value) {
        setIntParam("VoiceType", value);
    }

    /** 便捷方法：设置音量 **/
    public void setVolume(float value) {
        setFloatParam("Volume", value);
    }

    /** 设置 secretId **/
    public void setSecretId(String secretId) {
        TtsConfig.getInstance().setSecretId(secretId);
    }

    /** 设置 secretKey **/
    public void setSecretKey(String secretKey) {
        TtsConfig.getInstance().setSecretKey(secretKey);
    }

    /** 设置 token **/
    public void setToken(String token) {
        TtsConfig.getInstance().setToken(token);
    }

    /**
     * 合成
     * @param text - 要合成的文本
     * @param tag - 用于标识合成请求，以便于多次合成结果与合成请求一一对应。
     * @return 为空时, 代表提交任务成功
     *         不为空时, 则代表提交任务失败
     */
    public TtsResult synthesize(String text, String tag) {
        return engine != null ? engine.synthesize(text, tag) : new TtsResult(TtsErrorCode.TTS_ERROR_CODE_UNINITIALIZED);
    }
}
