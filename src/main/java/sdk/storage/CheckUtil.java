/*
 * Emptiness checks that accept null. isNotBlank treats whitespace-only text as empty, so "  "
 * fails it yet passes isNotEmpty; isEmpty for maps is true for null.
 */
package sdk.storage;

import java.util.Collection;
import java.util.Map;

public class CheckUtil {
    public static boolean isNotBlank(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
