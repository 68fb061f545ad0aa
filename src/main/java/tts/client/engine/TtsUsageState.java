/*
 * Keeps the mixed-mode state shared by every AdaptiveOnlineTask in one lazily created singleton.
 * It records whether to go offline, whether the quota was exceeded, whether a background probe is
 * running, and when online synthesis last failed or was probed. Fields are volatile so task and
 * probe threads see each other's writes.
 */
package tts.client.engine;

public class TtsUsageState {

    /**
     * 在线合成额度已超限
     */
    public volatile Boolean limitExceeded = false;

    /**
     * True while a background online probe runs; refreshQuota starts no second probe until it is
     * cleared.
     */
    public volatile Boolean running = false;

    /**
     * 为 true 时使用离线合成
     */
    public volatile Boolean networkUnavailable = false;

    /**
     * 上次在线请求失败或重试的时间戳(秒)，-1 表示无
     */
    public volatile Long lastOnlineTime = -1L;

    /**
     * Created on first use with the same double-checked locking as the other singletons.
     */
    public volatile static TtsUsageState instance;

    public static TtsUsageState getInstance() {
        if (instance == null) {
            synchronized (TtsUsageState.class) {
                if (instance == null) {
                    instance = new TtsUsageState();
                }
            }
        }
        return instance;
    }

    public Boolean getRunning() {
        return running;
    }

    public Boolean getLimitExceeded() {
        return limitExceeded;
    }

    public Long getLastOnlineTime() {
        return lastOnlineTime;
    }

    public Boolean getNetworkUnavailable() {
        return networkUnavailable;
    }

    public void setRunning(Boolean running) {
        this.running = running;
    }

    public void setLastOnlineTime(Long lastOnlineTime) {
        this.lastOnlineTime = lastOnlineTime;
    }

    public void setLimitExceeded(Boolean limitExceeded) {
        this.limitExceeded = limitExceeded;
    }

    public void setNetworkUnavailable(Boolean networkUnavailable) {
        this.networkUnavailable = networkUnavailable;
    }
}
