/*
 * Public status code and string parameters of a link looked up by key.
 */
package cn.jiguang.jmlinksdk.models.response;

import java.util.Map;

public class JMLinkCodeResponse {
    public int code;
    public Map<String, String> params;
}
