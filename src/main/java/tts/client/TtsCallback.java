package tts.client;

import java.nio.ByteBuffer;

import tts.offline.auth.AuthResponse;

/**
 * Callbacks arrive on different threads. Audio buffers come from one worker thread in order, each
 * error comes on a new thread, and chunk results come on the synthesis task's thread. The executor
 * always calls onRawAudio, onAudioChunk and onAudioWithResponse together for the same chunk.
 */
public interface TtsCallback {
    /** 合成数据
     * @param data - 音频数据
     * @param tag - 用于标识合成请求，以便于多次合成结果与合成请求一一对应。
     * @param text - 输入的文本
     * @param sequence - 分片序号
     */
    @Deprecated
    void onRawAudio(byte[] data, String tag, String text, int sequence);


    /** 错误回调
     * @param error - 错误
     * @param tag - 用于标识合成请求，以便于多次合成结果与合成请求一一对应。
     * @param text - 输入的文本
     * @see TtsResult
     */
    void onError(TtsResult error, String tag, String text);

    /**
     * 事件回调
     *
     * @param event 事件
     */
    void onEvent(AuthResponse event);


    /**
     * 音频流分段回调
     * @param audioBuffer - 音频数据
     */
    void onAudioBuffer(ByteBuffer audioBuffer);

    /**
     * 带 SessionId 的音频分段回调
     *
     * @param audioData 音频数据
     * @param tag 用于标识合成请求
     * @param text 输入的文本
     * @param sequence 分片序号
     * @param sessionId Session ID
     */
    void onAudioChunk(byte[] audioData, String tag, String text, int sequence, String sessionId);

    /**
     * 带 Response 的音频分段回调
     *
     * @param audioData 音频数据
     * @param tag 用于标识合成请求
     * @param text 输入的文本
     * @param sequence 分片序号
     * @param sessionId Session ID
     * @param respJson 服务端返回的响应 JSON 字符串
     */
    void onAudioWithResponse(byte[] audioData, String tag, String text, int sequence, String sessionId, String respJson);

}
