/*
 * Outcome codes of an offline license check. 0 is success, 1 through 10 describe bad or mismatched
 * parameters, device, platform, license content or expiry, and 11 and 12 the activation request.
 * The numbers happen to equal ordinal() here, but getCode() is what fixes them.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

/**
 * 离线授权错误码
 */
public enum AuthErrorCode {
    OFFLINE_AUTH_SUCCESS(0, "success"),
    OFFLINE_AUTH_PARAMETERS_ERROR(1, "invalid parameters"),
    OFFLINE_AUTH_PACKAGENAME_ERROR(2, "package name does not match the license"),
    OFFLINE_AUTH_DEVICE_ID_ERROR(3, "device id does not match the license"),
    OFFLINE_AUTH_GET_DEVICE_ID_FAILED(4, "failed to read the device id"),
    OFFLINE_AUTH_PLATFORM_ERROR(5, "platform does not match the license"),
    OFFLINE_AUTH_BIZCODE_ERROR(6, "business code does not match the license"),
    OFFLINE_AUTH_EXPIRED(7, "license expired"),
    OFFLINE_AUTH_JSON_PARSE_FAILED(8, "failed to parse the license"),
    OFFLINE_AUTH_DECODE_ERROR(9, "failed to decode the license"),
    OFFLINE_AUTH_UNKNOWN_ERROR(10, "unknown license error"),
    OFFLINE_AUTH_NETWORK_CONNECT_FAILED(11, "activation request failed"),
    OFFLINE_AUTH_NETWORK_SERVER_AUTH_FAILED(12, "activation refused by the server");

    /**
     * Public and final, mirrored by getCode().
     */
    public final int code;
    public final String message;

    AuthErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }
}
