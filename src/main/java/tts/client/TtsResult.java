/*
 * Describes a failed operation by numeric code and message, optionally with the underlying
 * exception and a server error; the client's synthesize and cancel return null instead of a result
 * when they succeed.
 */
package tts.client;

import com.tencent.cloud.libqcloudtts.TtsErrorCode;

public class TtsResult {
    /** 错误码 **/
    public int code;
    /** 错误信息 **/
    public String message;
    /** 错误的原始异常 **/
    public Throwable cause;

    public TtsServerError serverError;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public TtsServerError getServerError() {
        return serverError;
    }

    public Throwable getCause() {
        return cause;
    }

    public TtsResult(int code, String message) {
        this(code, message, null);
    }

    public TtsResult(TtsErrorCode errorCode) {
        this(errorCode.code, errorCode.message);
    }

    public TtsResult(TtsErrorCode errorCode, Throwable cause) {
        this(errorCode.code, errorCode.message);
        this.cause = cause;
    }

    /**
     * Server errors always take the SERVER_RESPONSE_ERROR code and message, and the server's own
     * details stay in serverError.
     */
    public TtsResult(TtsServerError error) {
        this(TtsErrorCode.TTS_ERROR_CODE_SERVER_RESPONSE_ERROR);
        this.serverError = error;
    }

    public TtsResult(int code, String message, Throwable cause){
        this.code = code;
        this.message = message;
        this.cause = cause;
    }
}
