/*
 * Holds one process-wide application Context in a mutable static field.
 */
package app.deeplink.sdk.core;

import android.content.Context;

public class LinkCore {
    /**
     * Application context, set by the host app before any request is built.
     */
    public static Context appContext;
}
