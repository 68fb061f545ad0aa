/*
 * Stand-in for the native offline speech engine, a device-side library that is not rebuilt here.
 * Its licence checks always refuse (an expired licence: the expire time is 0), it has no voices,
 * and init, prepare and synthesize report failure.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule;

import android.content.Context;
import android.provider.Settings;

public class QCloudOflineTtsNative {
    /** The native library's code for an expired licence. */
    public static final int AUTH_EXPIRED = 7;
    public static final int FAILED = -1;

    public static int init(byte[] modelPath) {
        return FAILED;
    }

    public static int setVoiceName(String voiceName) {
        return FAILED;
    }

    public static void setSpeed(float speed) {
    }

    public static void setVolume(float volume) {
    }

    public static int prepare(byte[] text) {
        return FAILED;
    }

    public static int synthesize(short[] pcm, int maxSize, int[] length, int chunk) {
        length[0] = 0;
        return FAILED;
    }

    public static void reset() {
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAuthVoiceList() {
        return "";
    }

    public int doAuthJson(Context context, String licence, String resourcePath) {
        return AUTH_EXPIRED;
    }

    public int doAuthLic(Context context, String licFilePath, String licId, String licToken) {
        return AUTH_EXPIRED;
    }

    public long getExpireTime() {
        return 0;
    }
}
