/* Stand-in for React Native, the host that loads the modules; it cannot run on the JVM. */
package com.facebook.react.bridge;

public class Arguments {
    /**
     * Returns a JavaOnlyMap, unlike React Native, which returns a WritableNativeMap.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
