package tts.client.engine;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * One parsed server response. The audio is kept as base64 text and decoded only when it is read.
 */
public class TtsResponse {

    /** 请求id **/
    public String requestId;
    /** sessionid **/
    public String sessionId;
    /** 是否合成操作成功 **/
    public Boolean success;
    /** 错误码 **/
    public String errorCode;
    /** 错误信息 **/
    public String errorMessage;
    /** base64 编码的合成音频 **/
    public String audioBase64;
    /** 额外的参数 **/
    public Map<String, Object> extras;


    /** 获取合成后的音频 **/
    public ByteBuffer getAudio() {
        // Returns null when there is no audio. Otherwise every call decodes again into a new
        // buffer, and invalid base64 makes Base64.decode throw IllegalArgumentException.
        if(audioBase64 != null) {
            return ByteBuffer.wrap(Base64.decode(audioBase64, Base64.DEFAULT));
        }
        return null;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Boxed value, so it is null when the response never set it.
     */
    public Boolean getSuccess() {
        return success;
    }

    /**
     * @param audioBase64 base64 编码的合成音频
     * @see TtsResponse#audioBase64
     */
    public void setAudioBase64(String audioBase64) {
        this.audioBase64 = audioBase64;
    }

    /**
     * @param requestId 请求Id
     * @see TtsResponse#requestId
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * @param sessionId sessionId
     * @see TtsResponse#sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @param extras 额外的参数
     * @see TtsResponse#extras
     */
    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * @param errorMessage 错误信息
     * @see TtsResponse#errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @param errorCode 错误码
     * @see TtsResponse#errorCode
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @param success 是否合成操作成功
     * @see TtsResponse#success
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

}
