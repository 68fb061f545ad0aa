/* Stand-in for React Native, the host that loads the modules; it cannot run on the JVM. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
