/*
 * Relative API paths; callers append one to a base URL ending in "/", as in baseUrl + wakePath.
 */
package app.deeplink.sdk;

/**
 * 接口路径，拼在以 "/" 结尾的基础地址之后
 */
public class ApiPath {
    public static String sdkConfigPath = "v1/sdk/config";
    public static String replyPath = "v1/link/reply";
    public static String remotePath = "v1/link/remote";
    public static String codePath = "v1/link/code";
    public static String wakePath = "v1/link/wake";
}
