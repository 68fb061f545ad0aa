/* Stand-in for React Native, the host that loads the modules; it cannot run on the JVM. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
