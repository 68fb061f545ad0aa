/*
 * Reads optional values from React Native maps; hasKey is checked before isNull, so an absent key
 * never reaches getInt.
 */
package common.rn.bridge.util;

import com.facebook.react.bridge.ReadableMap;

public class ReadableMapUtils {
    /**
     * The map's int when the key is there and not null, else the fallback.
     */
    public static int getInt(ReadableMap map, String key, int fallback) {
        return map.hasKey(key) && !map.isNull(key) ? map.getInt(key) : fallback;
    }
}
