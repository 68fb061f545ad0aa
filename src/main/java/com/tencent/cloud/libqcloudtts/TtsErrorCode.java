/*
 * Error codes for speech synthesis, each pairing a fixed number with an English message. Codes in
 * the 1000s cover signing, decoding, network, server, queue and cancel failures; those in the
 * 2000s cover offline mode. Because the numbers are assigned per constant rather than by position,
 * a lookup by number must compare getCode(), not ordinal().
 */
package com.tencent.cloud.libqcloudtts;

/**
 * 错误码
 */
public enum TtsErrorCode {
    TTS_ERROR_CODE_GENERATE_SIGN_FAIL(1001, "generate signature failed"),
    TTS_ERROR_CODE_DECODE_FAIL(1002, "decode server response failed"),
    TTS_ERROR_CODE_NETWORK_CONNECT_FAILED(1003, "network connection failed"),
    TTS_ERROR_CODE_SERVER_RESPONSE_ERROR(1004, "server returned an error"),
    TTS_ERROR_CODE_UNINITIALIZED(1005, "engine not initialized"),
    TTS_ERROR_CODE_QUEUE_IS_FULL(1006, "synthesis queue is full"),
    TTS_ERROR_CODE_CANCEL_FAILURE(1007, "cancel failed"),
    TTS_ERROR_CODE_UNSUPPORT_ENCODE_ERROR(1008, "unsupported text encoding"),
    TTS_ERROR_CODE_UNKNOWN_ERROR(1009, "unknown error"),
    TTS_ERROR_CODE_OFFLINE_NOSUPPORT(2001, "offline and mix modes are not supported"),
    TTS_ERROR_CODE_OFFLINE_AUTH_FAILURE(2002, "offline authorization failed"),
    TTS_ERROR_CODE_OFFLINE_INIT_FAILURE(2003, "offline engine initialization failed"),
    TTS_ERROR_CODE_OFFLINE_TEXT_TOO_LONG(2004, "text too long for offline synthesis"),
    TTS_ERROR_CODE_OFFLINE_LOAD_VOICE_ERROR(2005, "load offline voice failed"),
    TTS_ERROR_CODE_OFFLINE_VOICE_AUTH_FAILURE(2006, "offline voice not authorized"),
    TTS_ERROR_CODE_OFFLINE_ENGINE_ERROR(2007, "offline engine error"),
    TTS_ERROR_CODE_OFFLINE_FAILURE(2008, "offline synthesis failed");

    /**
     * Public and final, so reading code directly gives the same value as getCode().
     */
    public final int code;
    public final String message;

    TtsErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }
}
