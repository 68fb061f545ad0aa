/*
 * Runs one request through the offline engine. Each PCM chunk of 16-bit samples is turned into a
 * little-endian byte buffer and passed to the listener's onAudioBuffer. The final outcome is then
 * reported through onResult with sequence 1, and call returns the engine's result, which is null
 * on success.
 */
package tts.client.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.Callable;

import tts.client.TtsResult;
import tts.offline.synth.OfflineTtsEngine;

public class OfflineSynthTask implements Callable<TtsResult> {
    public TtsRequest request;
    public SynthListener listener;

    public OfflineSynthTask(TtsRequest request, SynthListener listener) {
        this.request = request;
        // A no-op listener is used when null is passed, so call and onChunk need no null checks.
        this.listener = new SynthListener() {
            @Override
            public void onResult(ByteBuffer audioData, TtsRequest request, int sequence, String sessionId, Map<String, Object> extras, TtsResult error) {

            }

            @Override
            public void onAudioBuffer(ByteBuffer buffer) {

            }
        };
        if(listener != null) {
            this.listener = listener;
        }
    }

    @Override
    public TtsResult call() throws Exception {
        TtsResult resp = runOffline();
        if(resp != null) {
            listener.onResult(null, request, 1, null, null, resp);
        } else {
            // On success, onResult receives the buffer from the engine's getAudioBuffer rather
            // than the streamed chunks.
            listener.onResult(OfflineTtsEngine.getInstance().getAudioBuffer(), request, 1, null, null, null);
        }
        return resp;
    }

    public final TtsResult runOffline() {
        return OfflineTtsEngine.getInstance().synthesize(request, new OfflineTtsEngine.PcmListener() {

            @Override
            public void onChunk(short[] data, int length) {
                // Two bytes per sample: for example, a length of 160 gives a 320-byte buffer, and
                // only the first length samples of data are read.
                ByteBuffer audioData = ByteBuffer.allocate(length * 2);
                audioData.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < length; ++i) {
                    audioData.putShort(data[i]);
                }
                // flip sets the limit to the bytes written and the position to 0, so the receiver
                // reads the chunk from its start.
                audioData.flip();

                listener.onAudioBuffer(audioData);
            }
        });
    }
}
