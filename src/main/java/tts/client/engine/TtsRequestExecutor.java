/*
 * Queues synthesis requests on a single worker thread and turns task outcomes into TtsCallback
 * calls. synthesize picks the task type for the configured mode and hands it to submitTask, which
 * creates the pool lazily through getOrCreateExecutor and wraps the task so its exceptions reach
 * onError. All tasks share one internal SynthListener. It relays streamed buffers to the callback
 * on a separate single-thread worker, copies a final audio buffer out for three callbacks in turn,
 * and sends errors out on a new thread. cancel sets the cancelled flag, stops the pool and drops
 * it, so the next submit builds a fresh one.
 */
package tts.client.engine;

import com.tencent.cloud.libqcloudtts.TtsErrorCode;
import com.tencent.cloud.libqcloudtts.TtsMode;
import com.tencent.cloud.libqcloudtts.engine.OnlineTask;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tts.client.TtsCallback;
import tts.client.TtsFlags;
import tts.client.TtsResult;

/**
 * 处理TTS请求
 */
public class TtsRequestExecutor {

    public ThreadPoolExecutor executor;

    /**
     * volatile so that worker threads see a cancel at once; synthesize clears the flag again for
     * each new request.
     */
    public volatile boolean cancelled = false;
    public TtsCallback callback;
    public SynthListener listener;

    public TtsRequestExecutor(TtsCallback callback) {
        this.callback = callback;
        this.listener = new SynthListener() {

            // A single worker thread keeps onAudioBuffer deliveries in the order the buffers
            // arrived.
            public Executor worker = Executors.newSingleThreadExecutor();
            @Override
            public void onAudioBuffer(final ByteBuffer buffer) {
                if(TtsRequestExecutor.this.callback != null) {
                    worker.execute(new Runnable() {
                        @Override
                        public void run() {
                            TtsRequestExecutor.this.callback.onAudioBuffer(buffer);
                        }
                    });
                }

            }

            @Override
            public void onResult(final ByteBuffer buffer, final TtsRequest request, int sequence, String sessionId, Map<String, Object> extras, final TtsResult result) {
                // Only final results are suppressed after cancel; onAudioBuffer has no such check.
                if (cancelled) {
                    return;
                }
                if(TtsRequestExecutor.this.callback != null) {
                    if(buffer != null) {
                        // Copies the bytes from position to limit and moves the position to the
                        // limit; for example, 320 remaining bytes give a 320-byte array.
                        int len = buffer.remaining();
                        byte[] audioData = new byte[len];
                        buffer.get(audioData, 0, len);
                        // The same array goes to all three callbacks in this order: onRawAudio,
                        // onAudioChunk, then onAudioWithResponse.
                        TtsRequestExecutor.this.callback.onRawAudio(audioData, request.getTag(), request.getText(), sequence);
                        TtsRequestExecutor.this.callback.onAudioChunk(audioData, request.getTag(), request.getText(), sequence, sessionId);
                        String respJson = null;
                        if (extras != null && extras.containsKey("respJson")) {
                            respJson = (String) extras.get("respJson");
                        }
                        TtsRequestExecutor.this.callback.onAudioWithResponse(audioData, request.getTag(), request.getText(), sequence, sessionId, respJson);
                    } else if(result != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TtsRequestExecutor.this.callback.onError(result, request.getTag(), request.getText());
                            }
                        }).start();
                    }
                }
            }
        };
    }

    /**
     * Returns null once the task is queued. The task's own result is discarded, and an exception
     * thrown by it reaches the callback as UNKNOWN_ERROR unless cancelled. Any failure to submit,
     * such as a full queue or a shut-down pool, is reported as QUEUE_IS_FULL.
     */
    public final TtsResult submitTask(final Callable<TtsResult> task) {
        try {
            ExecutorService executorService = getOrCreateExecutor();
            executorService.submit(new Callable<TtsResult>() {

                @Override
                public TtsResult call() {
                    try {
                        return task.call();
                    } catch (Exception e) {
                        if (!cancelled && callback != null) {
                            // The error is reported with an empty tag and text because the request
                            // is not known at this level.
                            callback.onError(new TtsResult(TtsErrorCode.TTS_ERROR_CODE_UNKNOWN_ERROR, e), "", "");
                        }
                        return null;
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_QUEUE_IS_FULL, e);
        } catch (Exception e) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_QUEUE_IS_FULL, e);
        }
        return null;
    }

    public final synchronized ExecutorService getOrCreateExecutor() {
        if (executor == null) {
            try {
                // One thread with a queue of 20000: when that many tasks are waiting, the next
                // submit is rejected and returns QUEUE_IS_FULL.
                executor = new ThreadPoolExecutor(1, 1, 0l,
                        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(20000)) {
                    @Override
                    public void beforeExecute(Thread t, Runnable r) {
                        super.beforeExecute(t, r);
                        // Sets the worker thread's name before each task runs.
                        t.setName("TtsAdapter");
                    }
                };
            } catch (IllegalArgumentException e) {
                Thread.currentThread().interrupt();
            }
        }
        return executor;
    }

    /**
     * 停止合成。
     * @return 错误码:
     *         ERROR_CANCEL_FAILURE: 取消失败
     *         null: 成功
     */
    public synchronized TtsResult cancel() {
        // The flag is set first so that results arriving during shutdown are dropped by the
        // listener.
        this.cancelled = true;
        TtsResult error = null;
        if (this.executor != null) {
            boolean shutdown = this.executor.isShutdown();
            if (!shutdown) {
                // shutdownNow interrupts the running task and discards the queued ones.
                this.executor.shutdownNow();
            }
            boolean shutdownFinished;
            try {
                // Waits up to 5 seconds; a timeout or an interruption yields CANCEL_FAILURE.
                shutdownFinished = this.executor.awaitTermination(5 * 1000, TimeUnit.MILLISECONDS);
                if (!shutdownFinished) {
                    error = new TtsResult(TtsErrorCode.TTS_ERROR_CODE_CANCEL_FAILURE);
                }
            } catch (InterruptedException e) {
                error = new TtsResult(TtsErrorCode.TTS_ERROR_CODE_CANCEL_FAILURE, e);
            }
        }
        // The pool reference is cleared even when cancelling failed, so a later submit creates a
        // new pool.
        this.executor = null;
        return error;
    }

    /**
     * 请求合成。
     * @param request 想合成的内容
     * @param tag 用于标识合成请求，以便于多次合成结果与合成请求一一对应。
     * @return 为空时, 代表提交任务成功
     *         不为空时, 则代表提交任务失败
     */
    public TtsResult synthesize(final String request, final String tag) {
        // Clears an earlier cancel so that results of this request reach the callback.
        this.cancelled = false;

        // While offlineUnsupported is set, OFFLINE and MIX requests fail at once without being
        // queued.
        if((TtsConfig.getInstance().getMode() == TtsMode.OFFLINE || TtsConfig.getInstance().getMode() == TtsMode.MIX) && TtsFlags.offlineUnsupported) {
            return new TtsResult(TtsErrorCode.TTS_ERROR_CODE_OFFLINE_NOSUPPORT);
        } else {
            TtsResult ttsOnError = null;
            switch (TtsConfig.getInstance().getMode()) {
                case ONLINE:
                    ttsOnError = submitTask(new OnlineTask(new TtsRequest(request, tag), listener));
                    break;
                case OFFLINE:
                    ttsOnError = submitTask(new OfflineSynthTask(new TtsRequest(request, tag), listener));
                    break;
                case MIX:
                    ttsOnError = submitTask(new AdaptiveOnlineTask(new TtsRequest(request, tag), listener));
                    break;
            }

            // null when the task was queued, and also when the mode matches none of the three
            // cases.
            return ttsOnError;
        }
    }
}
