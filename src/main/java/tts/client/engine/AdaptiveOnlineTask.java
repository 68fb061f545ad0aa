/*
 * Runs one synthesis request in mixed mode, choosing online or offline synthesis from the flags in
 * the shared TtsUsageState. When online synthesis returns an error, it falls back to offline
 * synthesis. The inner listener captures the outcome of whichever sub-task ran into pendingResult,
 * and notifyCallback forwards it to the outer listener once that sub-task's future has completed.
 * An online failure records lastOnlineTime and sets networkUnavailable, so later tasks go straight
 * to offline. After a successful offline run, refreshQuota may probe online synthesis in the
 * background and clear those flags once the probe succeeds.
 */
package tts.client.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.cloud.libqcloudtts.engine.OnlineTask;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import tts.client.TtsResult;

public class AdaptiveOnlineTask implements Callable<TtsResult> {
    public TtsRequest request;
    public SynthListener callback;
    public SynthListener internalCallback;
    /**
     * 600 seconds, the lowest probe interval allowed while the online quota is marked as exceeded.
     */
    public final int minIntervalSeconds = 10 * 60;
    public ResultHolder pendingResult;

    public AdaptiveOnlineTask(TtsRequest request, SynthListener callback) {
        this.request = request;
        this.callback = callback;
        // This listener keeps only the final result; streamed buffers from the sub-tasks are
        // dropped here and never reach the outer listener.
        internalCallback = new SynthListener() {
            @Override
            public void onAudioBuffer(ByteBuffer buffer) {
            }

            @Override
            public void onResult(ByteBuffer audioData, TtsRequest request, int sequence, String sessionId, Map<String, Object> extras, TtsResult error) {
                // Each call replaces the holder, so only the latest outcome is forwarded by
                // notifyCallback.
                pendingResult = new ResultHolder();
                pendingResult.audioBuffer = audioData;
                pendingResult.request = request;
                pendingResult.sequence = sequence;
                pendingResult.result = error;
                pendingResult.sessionId = sessionId;
                pendingResult.responseMap = extras;
            }
        };
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network.
     */
    public static boolean isNetworkAvailable(Context context) {
        Context appContext = context.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    public final void refreshQuota() {
        // Example: with the default interval of 300 seconds and limitExceeded set, the interval is
        // raised to 600; the config value itself is left unchanged.
        int quotaInterval = TtsConfig.getInstance().getQuotaInterval();

        // 额度超限时, 间隔至少为 minIntervalSeconds
        if (TtsUsageState.getInstance().getLimitExceeded() && quotaInterval < minIntervalSeconds) {
            quotaInterval = minIntervalSeconds;
        }
        long currentSeconds = System.currentTimeMillis() / 1000;
        // A probe starts only when none is running, a failure time is recorded, and more than the
        // interval has passed since then. For example, with lastOnlineTime 1000 and an interval of
        // 300, a probe starts at 1301 but not at 1300.
        if (!TtsUsageState.getInstance().getRunning()
                && TtsUsageState.getInstance().getLastOnlineTime() > 0
                && currentSeconds - TtsUsageState.getInstance().getLastOnlineTime() > quotaInterval) {
            // Set before the probe thread starts, so a task that follows sees it running.
            TtsUsageState.getInstance().setRunning(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The time is stamped when the probe starts, so even a failed probe delays the
                    // next one by a full interval.
                    TtsUsageState.getInstance().setLastOnlineTime(System.currentTimeMillis() / 1000);

                    // The probe reuses the current text with tag "0" and no listener, so its audio
                    // is not delivered to the caller.
                    TtsRequest tmp = new TtsRequest(request.getText(), "0");
                    OnlineTask onlineTask = new OnlineTask(tmp, null);

                    FutureTask<TtsResult> onlineFutureTask = new FutureTask<TtsResult>(onlineTask);
                    new Thread(onlineFutureTask).start();
                    try {
                        TtsResult ttsResult = onlineFutureTask.get();
                        // A null result means online synthesis worked again. Resetting
                        // lastOnlineTime to -1 and clearing both flags sends later tasks back
                        // online.
                        if (ttsResult == null) {
                            TtsUsageState.getInstance().setLastOnlineTime(-1L);
                            TtsUsageState.getInstance().setNetworkUnavailable(false);
                            TtsUsageState.getInstance().setLimitExceeded(false);
                        }
                    } catch (ExecutionException e) {
                    } catch (InterruptedException e) {
                    }
                    // running is cleared whether the probe succeeded or not, so a later task can
                    // start another probe.
                    TtsUsageState.getInstance().setRunning(false);
                }
            }).start();
        }
    }

    public final void notifyCallback() {
        if (callback != null) {
            // pendingResult must already have been filled by the sub-task's listener before its
            // future completed.
            ResultHolder holder = pendingResult;
            callback.onResult(holder.audioBuffer, holder.request, holder.sequence, holder.sessionId, holder.responseMap, holder.result);
        }
    }

    @Override
    public TtsResult call() throws Exception {
        // 判断网络是否可用
        if (!isNetworkAvailable(TtsConfig.getInstance().getContext())) {
            TtsUsageState.getInstance().setNetworkUnavailable(true);
        } else {
            // When the network is available, the flag is cleared only if no failure time is
            // recorded. After an online failure, offline stays chosen until a probe resets
            // lastOnlineTime.
            if (TtsUsageState.getInstance().getLastOnlineTime() <= 0) {
                TtsUsageState.getInstance().setNetworkUnavailable(false);
            }
        }

        TtsResult result;
        if (TtsUsageState.getInstance().getNetworkUnavailable()) {
            TtsRequest offlineTmp = new TtsRequest(request.getText(), request.getTag());
            OfflineSynthTask offlineSynthTask = new OfflineSynthTask(offlineTmp, internalCallback);

            FutureTask<TtsResult> futureTask = new FutureTask<TtsResult>(offlineSynthTask);
            new Thread(futureTask).start();
            // Blocks until the offline sub-task finishes on its own thread; a null result means
            // success.
            result = futureTask.get();
            if (result != null) {
                notifyCallback();
                return result;
            }
            notifyCallback();
            // Only a successful offline run leads to a check of whether online synthesis should be
            // probed again.
            refreshQuota();
        } else {
            TtsRequest onlineTmp = new TtsRequest(request.getText(), request.getTag());
            OnlineTask onlineTask = new OnlineTask(onlineTmp, internalCallback);

            FutureTask<TtsResult> onlineFutureTask = new FutureTask<TtsResult>(onlineTask);
            new Thread(onlineFutureTask).start();
            result = onlineFutureTask.get();
            if (result != null) {
                // When the server returned an error, the captured online outcome is forwarded
                // before the offline fallback runs.
                if (result.getServerError() != null) {
                    notifyCallback();

                    // The quota code sets limitExceeded, which raises the probe interval to at
                    // least minIntervalSeconds.
                    if (result.getServerError().getCode().equals("RequestLimitExceeded")) {
                        TtsUsageState.getInstance().setLimitExceeded(true);
                    }
                }
                // Recording the failure time and setting the flag make later tasks use offline
                // synthesis until a probe succeeds.
                TtsUsageState.getInstance().setLastOnlineTime(System.currentTimeMillis() / 1000);
                TtsUsageState.getInstance().setNetworkUnavailable(true);

                // Cleared so that the outcome forwarded next comes from the offline fallback, not
                // from the online attempt.
                pendingResult = null;
                TtsRequest offlineTmp = new TtsRequest(request.getText(), request.getTag());
                OfflineSynthTask offlineSynthTask = new OfflineSynthTask(offlineTmp, internalCallback);
                FutureTask<TtsResult> futureTask = new FutureTask<TtsResult>(offlineSynthTask);
                new Thread(futureTask).start();
                result = futureTask.get();
                if (result != null) {
                    notifyCallback();
                    return result;
                }
            }
            // Reached after online success or after a successful fallback, and forwards whichever
            // outcome was captured last.
            notifyCallback();
        }

        return result;
    }

    /**
     * Holds the arguments of one onResult call until notifyCallback passes them on.
     */
    public class ResultHolder {
        public ByteBuffer audioBuffer;
        public TtsRequest request;
        public int sequence;
        public String sessionId;
        public TtsResult result;
        public Map<String, Object> responseMap;
    }
}
