/* Stand-in for React Native, the host that loads the modules; it cannot run on the JVM. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
    /**
     * Holds only maps, unlike React Native's JavaOnlyArray, which holds any value type.
     */
    private final List<ReadableMap> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return values.get(index);
    }

    public void pushMap(ReadableMap map) {
        values.add(map);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
