/*
 * Carries a server error's code and message as strings beside the raw reply; the fields are public
 * and non-final, so the getters return whatever was last assigned.
 */
package tts.client;

/**
 * 服务端返回的错误
 */
public class TtsServerError {
    public String code;
    public String message;
    /** 服务端返回的原始 JSON **/
    public String response;

    public TtsServerError(String code, String message, String response) {
        this.code = code;
        this.message = message;
        this.response = response;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }
}
