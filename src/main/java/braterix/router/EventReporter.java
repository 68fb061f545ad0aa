/*
 * Sends one SDK event through the shared Logger. The event is wrapped in a one-item EventBatch,
 * serialized with JsonUtil, parsed back into a JSONObject and passed to Logger.send.
 * DeviceInfo.flush runs after each report.
 */
package braterix.router;

import android.text.TextUtils;

import braterix.sdk.core.log.Logger;
import braterix.sdk.core.model.event.EventBatch;
import braterix.sdk.core.model.event.SdkEvent;

import sdk.storage.DeviceInfo;
import sdk.storage.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {

    public static volatile EventReporter instance;


    /**
     * Double-checked locking; the volatile field lets other threads see a fully built instance
     * without taking the lock.
     */
    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    public void report(SdkEvent sdkEvent){
        EventBatch eventBatch = new EventBatch();
        eventBatch.add(sdkEvent);
        try {
            String content = JsonUtil.toJson(eventBatch);
            if (!TextUtils.isEmpty(content)) {
                JSONObject ext = new JSONObject(content);
                Logger.getInstance().send(ext);
            }
        } catch (JSONException ex) {
            Logger.getInstance().warn("EventsProxy", "addEventAndSend failed. ", ex);
        }
        // Reached after a successful send, an empty serialization or a JSONException.
        DeviceInfo.flush();
    }
}
