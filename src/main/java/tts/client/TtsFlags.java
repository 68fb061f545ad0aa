package tts.client;

/**
 * While this is true, OFFLINE and MIX modes are rejected in both TtsClient.init and
 * TtsRequestExecutor.synthesize.
 */
public final class TtsFlags {
    /** 为 true 时不支持离线及混合模式 */
    public static final Boolean offlineUnsupported = true;
}
