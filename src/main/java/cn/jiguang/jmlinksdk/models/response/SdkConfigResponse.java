/*
 * Config holder whose public field names are the JSON keys JsonUtil.fromJson matches; keys that
 * are absent or null leave fields at 0 or null.
 */
package cn.jiguang.jmlinksdk.models.response;

import java.util.List;

/**
 * SDK配置，字段按名称由 JsonUtil 填充
 */
public class SdkConfigResponse {
    public int code;
    /** 刷新间隔(秒) **/
    public int refresh;
    public int startTag;
    public List<String> domains;
    public String addr;
    public int schemeTag;
    public int linkTag;
    public int clipTag;
    public int gcet;
    public List<String> clipPatterns;
}
