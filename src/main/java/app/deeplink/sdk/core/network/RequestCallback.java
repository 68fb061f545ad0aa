/*
 * Receives a request's outcome: its parsed response or a JMLinkException.
 */
package app.deeplink.sdk.core.network;

import cn.jiguang.jmlinksdk.api.exceptions.JMLinkException;

public interface RequestCallback<T> {
    void onResponse(T response);

    void onFailure(JMLinkException e);
}
