/*
 * Receives streamed audio through onAudioBuffer and one final outcome, either audio or an error,
 * through onResult.
 */
package tts.client.engine;

import java.nio.ByteBuffer;
import java.util.Map;

import tts.client.TtsResult;

public interface SynthListener {
    /** 回调返回的音频数据或错误信息 **/
    void onResult(ByteBuffer audioData, TtsRequest request, int sequence, String sessionId, Map<String, Object> extras, TtsResult error);

    void onAudioBuffer(ByteBuffer buffer);
}
