/*
 * Bridges React Native JavaScript to a text-to-speech client whose synthesized audio arrives
 * asynchronously through a callback. configure takes the shared client, applies credentials and
 * voice settings, and registers the callback; speak then submits texts, and cancelSpeak stops
 * synthesis. Each audio result is written to its own temp file, and the file path is emitted as an
 * "onSpeaking" event, while failures are emitted as "onError" maps with a code and message.
 * configure must run first, because until then speak and cancelSpeak return at once without
 * settling their promise.
 */
package org.dalronix.reactnative.tencenttts.module;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.cloud.libqcloudtts.TtsErrorCode;
import com.tencent.cloud.libqcloudtts.TtsMode;

import tts.client.TtsCallback;
import tts.client.TtsClient;
import tts.client.TtsResult;
import tts.offline.auth.AuthResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import common.rn.bridge.util.ReadableMapUtils;

public class BasicTTSModule extends ReactContextBaseJavaModule {
    public static final String ModuleName="BasicTTSModule";
    private final ReactContext _reactContext;
    /**
     * Registers the callback in online mode; it is called only from configure, right after the
     * client has been assigned.
     */
    private void initializeTTS() {
        if (mTtsController== null) {
            return;
        }

        mTtsController.init(_reactContext, TtsMode.ONLINE, new TtsCallback() {
            @Override
            public void onEvent(AuthResponse authResponse) {

            }
            @Override
            public void onAudioWithResponse(byte[] data, String sessionId, String text, int seq, String serverSessionId, String response) {
                OutputStream out;
                try {
                    String prefix = sessionId + "temp";
                    File tempfile;
                    // The seq value picks the suffix: seq 1 gives ".wav" and any other seq gives
                    // ".mp3". Each call creates a new file, so for session "a1" and seq 2 a new
                    // "a1temp…mp3" file appears in the default temp directory.
                    if (seq == 1) {
                        tempfile = File.createTempFile(prefix, ".wav");
                    } else {
                        tempfile = File.createTempFile(prefix, ".mp3");
                    }
                    out = new FileOutputStream(tempfile);
                    out.write(data);
                    out.flush();
                    out.close();
                    // The payload is the plain path string, so the JavaScript side reads the audio
                    // from that file.
                    sendEvent(_reactContext,"onSpeaking", tempfile.toString() );
                } catch (IOException e) {
                    // The message says synthesis succeeded but saving the audio file failed; it is
                    // sent with the unknown-error code as a string.
                    String failedLog = "合成成功,保存音频文件失败：" + e.toString();
                    sendErrorEvent(String.valueOf(TtsErrorCode.TTS_ERROR_CODE_UNKNOWN_ERROR.code), failedLog);
                }
            }

            @Override
            public void onRawAudio(byte[] b, String sessionId, String text, int seq) {

            }
            @Override
            public void onAudioChunk(byte[] b, String sessionId, String text, int seq, String serverSessionId) {

            }
            @Override
            public void onAudioBuffer(ByteBuffer buffer) {

            }
            @Override
            public void onError(TtsResult error, String sessionId, String text) {
                // Forwards the client's error code and message, without the session id or text.
                sendErrorEvent(String.valueOf(error.getCode()), error.getMessage());

            }
        });
    }
    private void sendErrorEvent(String errorCode, String errorMessage) {
        WritableMap body= Arguments.createMap();
        body.putString("code", errorCode);
        body.putString("message",errorMessage);
        sendEvent(_reactContext, "onError", body);
    }

    /**
     * Both overloads prefix the event name with the module name, so listeners subscribe to names
     * such as "BasicTTSModule.onSpeaking". This overload sends a string payload.
     */
    private void sendEvent(ReactContext reactContext, String eventName, String text) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(ModuleName+"."+eventName, text);
    }
    /**
     * Sends a map payload, as used for "onError".
     */
    private void sendEvent(ReactContext reactContext, String eventName, WritableMap body) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(ModuleName+"."+eventName, body);
    }
    private Boolean _isPlay;
    private Promise _promise;
    /**
     * Declared volatile so a client assigned in configure is visible to calls and callbacks
     * running on other threads.
     */
    private volatile TtsClient mTtsController;
    public BasicTTSModule(ReactApplicationContext reactContext) {
        super(reactContext);
        _reactContext=reactContext;
    }
    @NonNull
    @Override
    public String getName() {
        return ModuleName;
    }

    @ReactMethod
    public void cancelSpeak(Promise promise) {
        if (mTtsController== null) {
            return;
        }
        // A null result means the cancel succeeded; a non-null result rejects with the client's
        // code and message.
        TtsResult error = mTtsController.cancel();
        if (error != null) {
            promise.reject(String.valueOf(error.getCode()), error.getMessage());
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void configure(ReadableMap options) {
        // Calling configure again reuses the same shared instance, overwrites its settings and
        // registers the callback again.
        mTtsController=TtsClient.getInstance();
        mTtsController.setAppId(options.getString("appId"));
        mTtsController.setSecretId(options.getString("secretId"));
        mTtsController.setSecretKey(options.getString("secretKey"));
        mTtsController.setToken(options.getString("token"));
        // Keys that are absent fall back to speed 0, volume 0 and voice type 1007.
        mTtsController.setSpeed(ReadableMapUtils.getInt(options,"onlineSpeed",0));
        mTtsController.setVolume(ReadableMapUtils.getInt(options,"onlineVolume",0));
        mTtsController.setVoiceType(ReadableMapUtils.getInt(options,"voiceType",1007));
        initializeTTS();

    }

    @ReactMethod
    public void speak( ReadableArray options, Promise promise) {
        if (mTtsController== null) {
            return;
        }
        TtsResult failure = null;
        // Each item is a map with "id" and "text", and items with empty text are skipped. If
        // several items fail, only the last failure is kept; with three items where the second and
        // third fail, the third's message is reported.
        for(int i=0;i<options.size();i++) {
            ReadableMap option = options.getMap(i);
            String sessionId = option.getString("id");
            String text = option.getString("text");
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            // A non-null result is treated as a failure. The loop still goes on with the remaining
            // items, and the promise is settled once after it.
            TtsResult res = mTtsController.synthesize(text, sessionId);
            if (res != null) {
                failure = res;
            }
        }
        if (failure != null) {
            // Resolving means only that every text was submitted; the audio itself arrives later
            // as events.
            promise.reject("合成发生错误", failure.getMessage());
        } else {
            promise.resolve(null);
        }
    }

    /**
     * Present so the JavaScript event emitter can call it; nothing is tracked on this side.
     */
    @ReactMethod
    public void addListener(String eventName) {

    }

    @ReactMethod
    public void removeListeners(Integer count) {

    }
}
