/*
 * Current Unix time in whole seconds, truncated: 1999 ms gives 1.
 */
package sdk.storage;

public class SysUtil {
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
