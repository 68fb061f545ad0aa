/*
 * Carries the outcome of one authorization back to the caller as plain public fields set by the
 * constructor: the status, the raw server body when there is one, the device id, the formatted
 * expiry and the voice list.
 */
package tts.offline.auth;

public class AuthResponse {
    public String response;
    public AuthStatus status;
    public String deviceId;
    public String expireTime;
    public String voiceList;

    public AuthResponse(AuthStatus status,
                        String response,
                        String deviceId,
                        String expireTime,
                        String voiceList) {
        this.response = response;
        this.status = status;
        this.deviceId = deviceId;
        this.expireTime = expireTime;
        this.voiceList = voiceList;
    }

    public AuthStatus getStatus() {
        return status;
    }
}
