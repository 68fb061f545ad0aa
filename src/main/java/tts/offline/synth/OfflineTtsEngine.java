/*
 * Runs offline speech synthesis through the native engine as a process-wide singleton. initialize
 * must succeed first: it authorizes through AuthClient, loads the model and only then sets the
 * authorized and initialized flags that synthesize checks. synthesize sets voice, speed and volume
 * from TtsConfig, streams each PCM chunk to a PcmListener while collecting the chunks, then wraps
 * the 16-bit samples in a 44-byte WAV header stored in audioBuffer. The cancelled flag is polled
 * throughout and makes synthesize return null without storing new audio.
 */
package tts.offline.synth;

import com.tencent.cloud.libqcloudtts.TtsErrorCode;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.QCloudOflineTtsNative;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.AuthErrorCode;

import tts.client.TtsCallback;
import tts.client.TtsResult;
import tts.client.engine.TtsConfig;
import tts.client.engine.TtsRequest;
import tts.offline.auth.AuthClient;
import tts.offline.auth.AuthResponse;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class OfflineTtsEngine {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * engine.
     */
    public static volatile OfflineTtsEngine instance;

    /**
     * Set from other threads; once it is true, synthesize returns null at its next check,
     * resetting the native engine if it is inside the chunk loop.
     */
    public volatile boolean cancelled = false;

    public boolean initialized = false;
    public boolean authorized = false;

    /**
     * Holds the WAV bytes of the last successful synthesis; it is replaced only on success, so a
     * failed or cancelled call leaves the previous audio in place.
     */
    public ByteBuffer audioBuffer = null;

    public static OfflineTtsEngine getInstance() {
        if (instance == null) {
            synchronized (OfflineTtsEngine.class) {
                if (instance == null) {
                    instance = new OfflineTtsEngine();
                }
            }
        }
        return instance;
    }

    /**
     * Receives each chunk as a freshly allocated array plus the count of valid samples at its
     * start.
     */
    public interface PcmListener {
        void onChunk(short[] pcmBytes, int len);
    }

    /**
     * Returns null both on success, with the audio in audioBuffer, and on cancellation; errors
     * come back as a TtsResult. Text longer than 1024 characters is rejected before any native
     * call.
     */
    public TtsResult synthesize(TtsRequest request, PcmListener pcmListener) {
        if (cancelled) {
            return null;
        }

        if (!authorized) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_AUTH_FAILURE);
        }
        if (!initialized) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_INIT_FAILURE);
        }
        String text = request.getText();
        if (text.length() > 1024) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_TEXT_TOO_LONG);
        }

        // The voice id comes from the endpoint setting. A setVoiceName result of -1 is reported as
        // a load failure, -2 as an unauthorized voice, and any other non-zero value as an unknown
        // error.
        String voiceId = TtsConfig.getInstance().getServiceEndpoint();
        int ret = QCloudOflineTtsNative.setVoiceName(voiceId);
        if (ret == -1) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_LOAD_VOICE_ERROR.getCode(), String.format("Load Voice %s Failed, Check Voice Resource File First", voiceId));
        } else if (ret == -2) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_VOICE_AUTH_FAILURE.getCode(), String.format("This voice %s not authorized, please change it", voiceId));
        } else if (ret != 0) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_UNKNOWN_ERROR);
        }

        QCloudOflineTtsNative.setSpeed(TtsConfig.getInstance().getSpeed());
        QCloudOflineTtsNative.setVolume(TtsConfig.getInstance().getVolume());


        // prepare
        final int maxPcmSize = 160000 * 32;

        try {
            // A prepare result of -111 is reported as a voice authorization failure; any other
            // negative value becomes an engine error carrying the code.
            ret = QCloudOflineTtsNative.prepare(text.getBytes(""));
            if (ret < 0) {
                if (ret == -111) {
                    return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_VOICE_AUTH_FAILURE.getCode(), String.format("Load Voice %s Failed, Check Voice Resource File First", voiceId));
                }
                return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_ENGINE_ERROR.getCode(), String.format("Engine Prepare Failed %d", ret));
            }

            short[] allSynthArray = new short[maxPcmSize];
            int[] synthLen = new int[1];
            int allSynthLen = 0;
            short[] synthArray;
            // The loop also stops if the thread is interrupted; ret is then still positive, and
            // the audio collected so far is packed as a normal result.
            while (!Thread.currentThread().isInterrupted()) {
                if (cancelled) {
                    QCloudOflineTtsNative.reset();
                    return null;
                }
                // A new array is allocated each round so the chunk handed to the listener is not
                // overwritten by the next call.
                synthArray = new short[maxPcmSize];
                // 分片合成
                ret = QCloudOflineTtsNative.synthesize(synthArray, maxPcmSize, synthLen, 1);

                // A chunk is kept only while the total stays below capacity. For example, with
                // 5,119,000 samples already collected, a 2,000-sample chunk is left out of the
                // WAV, although the listener still receives it.
                if (maxPcmSize > synthLen[0] + allSynthLen) {
                    System.arraycopy(synthArray, 0, allSynthArray,
                            allSynthLen, synthLen[0]);
                    allSynthLen += synthLen[0];
                }

                if (ret >= 0) {
                    pcmListener.onChunk(synthArray, synthLen[0]);
                }

                if (ret <= 0) {
                    break;
                }
            }
            // Resetting after every loop exit lets the next prepare start clean.
            QCloudOflineTtsNative.reset();
            if (cancelled) {
                return null;
            }

            // A negative final ret discards the collected audio; chunks already delivered to the
            // listener stay delivered.
            if (ret < 0) {
                return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_FAILURE);
            }

            // Each sample is split little-endian, low byte first: 0x1234 becomes 0x34, 0x12, and
            // -2 becomes 0xFE, 0xFF.
            byte[] byteBuf = new byte[allSynthLen * 2];
            for (int i=0; i<allSynthLen; i++) {
                byteBuf[2 * i + 0] = (byte)(allSynthArray[i] & 255);
                byteBuf[2 * i + 1] = (byte)((allSynthArray[i] >> 8) & 255);
            }

            final int WAV_HEAD_SIZE = 44;
            byte[] wavHead = new byte[WAV_HEAD_SIZE]; // WAV容器头
            // "RIFF" ASCII
            wavHead[0] = 82;
            wavHead[1] = 73;
            wavHead[2] = 70;
            wavHead[3] = 70;
            // WAV block长度:4+24+(8+datalen) (4byte整型 32bit设施)
            int dataLen = allSynthLen * 2;
            // blockLen counts everything after the first 8 header bytes. For example, 1000 samples
            // give dataLen 2000 and blockLen 2036, which is stored little-endian in bytes 4 to 7.
            int blockLen = 4+24+(8+dataLen);
            wavHead[4] = (byte) (blockLen & 0xff);
            wavHead[5] = (byte) ((blockLen >> 8) & 0xff);
            wavHead[6] = (byte) ((blockLen >> 16) & 0xff);
            wavHead[7] = (byte) ((blockLen >> 24) & 0xff);
            // "WAVE" ASCII
            wavHead[8] = 87;
            wavHead[9] = 65;
            wavHead[10] = 86;
            wavHead[11] = 69;
            // fmt 区间:8+16
            wavHead[12] = 102;
            wavHead[13] = 109;
            wavHead[14] = 116;
            wavHead[15] = 32;
            wavHead[16] = 16;
            wavHead[17] = 0;
            wavHead[18] = 0;
            wavHead[19] = 0;
            wavHead[20] = 1;
            wavHead[21] = 0;
            wavHead[22] = 1;
            wavHead[23] = 0;
            wavHead[24] = -128;
            wavHead[25] = 62;
            wavHead[26] = 0;
            wavHead[27] = 0;
            wavHead[28] = 0;
            wavHead[29] = 125;
            wavHead[30] = 0;
            wavHead[31] = 0;
            wavHead[32] = 2;
            wavHead[33] = 0;
            wavHead[34] = 16;
            wavHead[35] = 0;
            // data 区间:8+datalen
            wavHead[36] = 100;
            wavHead[37] = 97;
            wavHead[38] = 116;
            wavHead[39] = 97;
            // The data size is the PCM byte count, also stored little-endian.
            wavHead[40] = (byte) (dataLen & 0xff);
            wavHead[41] = (byte) ((dataLen >> 8) & 0xff);
            wavHead[42] = (byte) ((dataLen >> 16) & 0xff);
            wavHead[43] = (byte) ((dataLen >> 24) & 0xff);
            // Header and PCM data go into one array of length 44 + dataLen.
            byte[] wavBuf = new byte[WAV_HEAD_SIZE+dataLen];
            System.arraycopy(wavHead, 0, wavBuf, 0, WAV_HEAD_SIZE);
            System.arraycopy(byteBuf, 0, wavBuf, WAV_HEAD_SIZE, dataLen);

            if (cancelled) {
                return null;
            }

            audioBuffer =  ByteBuffer.wrap(wavBuf);
        } catch (UnsupportedEncodingException e) {
            // Only converting the text to bytes for prepare throws this exception.
            e.printStackTrace();
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_UNSUPPORT_ENCODE_ERROR);
        }

        return null;
    }

    /**
     * Authorizes and loads the model, reporting through the callback: onError with an auth or init
     * failure code, or onEvent with the AuthResponse on success. The flags are set only after both
     * steps succeed, so synthesize refuses to run until then.
     */
    public void initialize(final TtsCallback ttsListener) {

        // 1. auth
        final String language = TtsConfig.getInstance().getLanguage();
        final String speakerName = TtsConfig.getInstance().getSpeakerName();
        final String secretId = TtsConfig.getInstance().getAccountId();
        final String voiceDirPath = TtsConfig.getInstance().getResourcePath();
        final String resourceName = TtsConfig.getInstance().getCacheDir();
        String licFilePath = TtsConfig.getInstance().getEncoding();
        String licId = TtsConfig.getInstance().getSampleFormat();

        AuthResponse authResponse = null;
        // When license path, resource name and licId are all present, the license file is checked
        // with resourceName as its token. Otherwise network activation runs, with isForceActivate
        // passed as the offline flag that bypasses the cached license.
        if (licFilePath != null && resourceName != null && licId != null) {
            authResponse = new AuthClient().authorizeLicense(TtsConfig.getInstance().getContext(), licFilePath, licId, resourceName);
        } else {
            authResponse = new AuthClient().authorize(TtsConfig.getInstance().getContext(),
                    TtsConfig.getInstance().isForceActivate(),
                    language,
                    speakerName,
                    secretId,
                    voiceDirPath,
                    resourceName);
        }
        // Any non-success status collapses into a single auth failure code; the AuthResponse
        // details are not passed on.
        if (authResponse.getStatus().getCode() != AuthErrorCode.OFFLINE_AUTH_SUCCESS.getCode()) {
            ttsListener.onError(new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_AUTH_FAILURE), "", "");
            return;
        }

        // 2. init
        if (TtsConfig.getInstance().getModelPath() == null || TtsConfig.getInstance().getModelPath().length() < 1) {
            ttsListener.onError(new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_INIT_FAILURE), "", "");
            return;
        }
        long st = System.currentTimeMillis();
        int initResult = QCloudOflineTtsNative.init(TtsConfig.getInstance().getModelPath().getBytes());
        String.format("synthesize load cost: %dms", System.currentTimeMillis() - st);
        if (initResult != 0) {
            ttsListener.onError(new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_INIT_FAILURE), "", "");
            return;
        }
        authorized = true;
        initialized = true;
        ttsListener.onEvent(authResponse);
    }

    public ByteBuffer getAudioBuffer() {
        return audioBuffer;
    }
}
