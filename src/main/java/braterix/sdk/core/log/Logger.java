/*
 * Process-wide logger that also carries the host app's key. send writes an event's JSON at info
 * level under TAG; warn and error pass the caller's own tag straight to Android's Log.
 */
package braterix.sdk.core.log;

import android.util.Log;

import org.json.JSONObject;

/**
 * SDK logger. The host app sets appKey, which every request sends as "ak".
 */
public class Logger {
    public static final String TAG = "LinkSDK";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built logger.
     */
    public static volatile Logger instance;

    public String appKey;

    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    public String appKey() {
        return appKey;
    }

    /** 事件写入 Android 日志 **/
    public void send(JSONObject event) {
        Log.i(TAG, event.toString());
    }

    public void warn(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
    }

    public void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
