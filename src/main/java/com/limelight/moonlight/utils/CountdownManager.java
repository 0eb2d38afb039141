/*
 * Keeps a countdown order alive by sending heartbeats through CountdownApiService on a dedicated
 * HandlerThread. resumeCountdown stores the order id, tears down any previous thread and posts
 * heartbeatTask. Each run sends one heartbeat and then either reposts itself after a delay or
 * calls stopHeartbeat, depending on the outcome. The volatile heartbeatRunning flag, the handler
 * and orderId are shared between the caller's thread, the heartbeat thread and the API callbacks.
 * destroy sends one last heartbeat while a round is running, then stops.
 */
package com.limelight.moonlight.utils;

import android.os.Handler;
import android.os.HandlerThread;

import com.limelight.LimeLog;
import com.limelight.moonlight.model.entity.CountdownInfo;
import com.limelight.moonlight.service.CountdownApiService;

/**
 * 倒计时核心管理器。
 * 封装倒计时流程：心跳保活（HandlerThread + Handler 异步执行）。
 */
public class CountdownManager {

    private final CountdownApiService apiService;

    /** 心跳线程 */
    private HandlerThread heartbeatThread;
    private Handler heartbeatHandler;

    /** 心跳运行标志（volatile，跨线程可见） */
    private volatile boolean heartbeatRunning = false;

    /** 当前倒计时订单ID */
    private long orderId;

    /** 连续心跳失败次数，用于自适应退避 */
    private int consecutiveFailures = 0;

    public CountdownManager() {
        this.apiService = new CountdownApiService();
    }

    /**
     * 初始化倒计时。
     *
     * @param orderId 倒计时订单ID
     */
    public void resumeCountdown(long orderId) {
        this.orderId = orderId;

        // 清理上一轮心跳资源，再通过 HandlerThread 异步发送首次心跳。
        stopHeartbeat();

        // A fresh thread is made on every resume because stopHeartbeat quits the old one, and a
        // quit HandlerThread cannot be started again.
        heartbeatThread = new HandlerThread("CountdownHeartbeat");
        heartbeatThread.start();
        heartbeatHandler = new Handler(heartbeatThread.getLooper());
        // The flag must be set before posting, because heartbeatTask returns at once while it is
        // false.
        heartbeatRunning = true;
        consecutiveFailures = 0;

        heartbeatHandler.post(heartbeatTask);
    }

    /**
     * 销毁资源，发送告别心跳。
     */
    public void destroy() {
        // 心跳仍在运行时发送一次告别心跳
        if (heartbeatRunning && orderId > 0) {
            try {
                // The farewell heartbeat only logs failures, and catching Throwable lets
                // stopHeartbeat below run even if sending throws.
                apiService.sendHeartbeat(orderId, 0, new CountdownApiService.CountdownCallback() {
                    @Override
                    public void onSuccess(CountdownInfo result) {}

                    @Override
                    public void onFailure(String error) {
                        LimeLog.debug("[INFO] 自动结算关机 - 告别心跳发送失败(可忽略): " + error);
                    }
                });
            } catch (Throwable e) {
                LimeLog.debug("[WARNING] 自动结算关机 - 告别心跳投递异常: " + e.getMessage());
            }
        }

        stopHeartbeat();
    }

    // ================================================================
    //  心跳保活
    // ================================================================

    /** 心跳定时任务 */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (!heartbeatRunning) return;

            apiService.sendHeartbeat(orderId, 0, new CountdownApiService.CountdownCallback() {
                @Override
                public void onSuccess(CountdownInfo result) {
                        // Only ACTIVE or GRACE_PERIOD keep the loop going; a null result or any
                        // other status ends it.
                        if (result != null && ("ACTIVE".equals(result.getStatus())
                            || "GRACE_PERIOD".equals(result.getStatus()))) {
                    // 心跳成功 → 重置失败计数，按正常间隔（60s）下一轮
                    consecutiveFailures = 0;
                    scheduleNext(60000L);
                } else {
                    // 后端状态非继续态，停止心跳。
                    LimeLog.debug("[INFO] 自动结算关机 - 后端状态非继续态，心跳停止");
                    stopHeartbeat();
                }
                }

                @Override
                public void onFailure(String error) {
                    consecutiveFailures++;

                    // 退避策略：前 3 次失败快速重试（3s 间隔），
                    // 之后按正常 60s 间隔持续重试。
                    long nextDelay;
                    // Example: failures 1, 2 and 3 retry after 3 s, and the 4th and later retry
                    // after 60 s, until one success resets the count to 0.
                    if (consecutiveFailures <= 3) {
                        nextDelay = 3000L;
                    } else {
                        nextDelay = 60000L;
                    }

                    LimeLog.debug("[WARNING] 自动结算关机 - 心跳失败(连续" + consecutiveFailures
                            + "次，" + (nextDelay / 1000) + "s 后重试): " + error);

                    scheduleNext(nextDelay);
                }

                private void scheduleNext(long delay) {
                    // A stop can happen while a request is in flight, and this check keeps a late
                    // callback from restarting the loop after it.
                    if (heartbeatRunning && heartbeatHandler != null) {
                        heartbeatHandler.postDelayed(heartbeatTask, delay);
                    }
                }
            });
        }
    };

    private void stopHeartbeat() {
        heartbeatRunning = false;

        if (heartbeatHandler != null) {
            // Passing null drops every pending post, including a delayed heartbeatTask, so no
            // further heartbeat fires from this handler.
            heartbeatHandler.removeCallbacksAndMessages(null);
            heartbeatHandler = null;
        }

        if (heartbeatThread != null) {
            // quitSafely lets messages that are already due finish but discards delayed ones
            // before the Looper exits.
            heartbeatThread.quitSafely();
            heartbeatThread = null;
        }
    }
}
