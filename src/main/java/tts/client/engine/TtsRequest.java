/*
 * Pairs text to synthesize with a caller-chosen tag; the fields stay public and writable beside
 * the getters.
 */
package tts.client.engine;

/**
 * 一次合成请求
 */
public class TtsRequest {
    public String text;
    public String tag;

    public TtsRequest(String text, String tag) {
        this.text = text;
        this.tag = tag;
    }

    public String getText() {
        return text;
    }

    public String getTag() {
        return tag;
    }
}
