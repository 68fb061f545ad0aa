/* Stand-in for React Native, the host that loads the modules; it cannot run on the JVM. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code, String message);
}
