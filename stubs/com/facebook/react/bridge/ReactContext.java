/* Stand-in for React Native, the host that loads the modules; it cannot run on the JVM. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every event that a module emits to JS, as {name, data}, in {@link #events}. */
public class ReactContext extends ContextWrapper {
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[]{name, data});

    public ReactContext(Context base) {
        super(base);
    }

    /**
     * Records instead of calling JS, unlike React Native; other types throw ClassCastException.
     */
    public <T> T getJSModule(Class<T> type) {
        return type.cast(emitter);
    }
}
