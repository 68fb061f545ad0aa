/*
 * String parameters of a link matched to this device.
 */
package cn.jiguang.jmlinksdk.models.response;

import java.util.Map;

public class ReplyResponse {
    public Map<String, String> params;
}
