/*
 * Copies an AuthErrorCode's numeric code and message, so callers compare getCode with
 * OFFLINE_AUTH_SUCCESS's code.
 */
package tts.offline.auth;

import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.AuthErrorCode;

public class AuthStatus {
    public int code;
    public String message;

    public AuthStatus(AuthErrorCode authErrorCode) {
        this.code = authErrorCode.code;
        this.message = authErrorCode.message;
    }

    public int getCode() {
        return code;
    }
}
