/*
 * Keeps a shared, mutable map of default parameters and reads its "default_MLink_mw_" entry,
 * giving an empty string when CheckUtil reports the map empty.
 */
package braterix.router;

import java.util.HashMap;

import sdk.storage.CheckUtil;

public class DefaultParams {
    public static HashMap<String, String> defaultParams = new HashMap<>();

    public static String getDefaultMlinkValue() {
        return CheckUtil.isEmpty(defaultParams) ? "" : defaultParams.get("default_MLink_mw_");
    }

    public static HashMap<String, String> getParams() {
        return defaultParams == null ? new HashMap<String, String>() : defaultParams;
    }
}
