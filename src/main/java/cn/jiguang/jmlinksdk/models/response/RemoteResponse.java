/*
 * String parameters of a link resolved from its URL.
 */
package cn.jiguang.jmlinksdk.models.response;

import java.util.Map;

public class RemoteResponse {
    public Map<String, String> params;
}
