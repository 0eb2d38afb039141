/*
 * Wraps the device countdown endpoints: activating, heartbeating, querying and cancelling the
 * countdown of an order, and listing the user's active countdowns. Each method sends a POST
 * through OkHttpUtils and handles the reply the same way. A parse exception becomes an
 * ErrorCodeMapper user message. A null or non-200 response is logged with its code and server
 * message and reported as a fixed text with its own code, E3011 to E3051. A transport failure
 * forwards the helper's message or 网络异常. The server's own message reaches only the log, never the
 * caller.
 */
package com.limelight.moonlight.service;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.limelight.LimeLog;
import com.limelight.moonlight.model.entity.CountdownInfo;
import com.limelight.moonlight.model.response.CountdownListResponse;
import com.limelight.moonlight.model.response.CountdownResponse;
import com.limelight.moonlight.utils.ErrorCodeMapper;
import com.limelight.moonlight.utils.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * 倒计时API服务
 * 处理倒计时的API调用
 */
public class CountdownApiService {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 倒计时回调接口
     */
    public interface CountdownCallback {
        /**
         * activateCountdown, sendHeartbeat and getCountdownStatus pass the response data
         * unchecked, so it can be null; cancelCountdown always passes null.
         */
        void onSuccess(CountdownInfo countdownInfo);
        /**
         * Receives the ErrorCodeMapper text for a parse failure, a fixed message with an E code
         * for a business failure, or the transport message.
         */
        void onFailure(String errorMsg);
    }

    /**
     * 获取当前用户活跃的倒计时列表回调接口
     */
    public interface CountdownListCallback {
        /**
         * Never receives null, because a 200 reply without data is turned into an empty list.
         */
        void onSuccess(List<CountdownInfo> countdownList);
        void onFailure(String errorMsg);
    }

    /**
     * 激活倒计时
     *
     * @param orderId 订单ID
     * @param countdownMinutes 倒计时时间（分钟）
     * @param callback 回调接口
     */
    public void activateCountdown(long orderId, int countdownMinutes, CountdownCallback callback) {
        // Both numbers are sent as decimal strings, e.g. orderId 42 and 30 minutes become "42" and
        // "30". countdownMinutes is not range-checked here, so zero or negative values reach the
        // server as given.
        OkHttpUtils.builder()
                .url("/device/activateCountdown")
                .addParam("orderId", String.valueOf(orderId))
                .addParam("countdownMinutes", String.valueOf(countdownMinutes))
                .post(false)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String result) {
                        CountdownResponse response;
                        // Throwable is caught rather than Exception, so errors raised during
                        // parsing also become a failure callback instead of escaping the network
                        // callback.
                        try {
                            response = JSON.parseObject(result, CountdownResponse.class);
                        } catch (Throwable e) {
                            LimeLog.debug("[WARNING] /device/activateCountdown 响应解析异常: " + e.getMessage());
                            callback.onFailure(ErrorCodeMapper.formatUserMessage("激活倒计时失败", e));
                            return;
                        }
                        // Only code 200 counts as success; the data is forwarded without a null
                        // check.
                        if (response != null && response.getCode() == 200) {
                            callback.onSuccess(response.getData());
                        } else {
                            String msg = response != null ? response.getMessage() : null;
                            // Logs the code together with the server message, and writes null as
                            // the code when the response itself is null.
                            LimeLog.debug("[WARNING] /device/activateCountdown 业务失败 code="
                                    + (response != null ? response.getCode() : "null") + " msg=" + msg);
                            // The caller gets this fixed text whatever the server's code or
                            // message was, so telling causes apart needs the log.
                            callback.onFailure("激活倒计时失败 [E3011]");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errorMsg) {
                        // The same transport handling appears in all five methods: the helper's
                        // message is forwarded, or 网络异常 when it is null.
                        callback.onFailure(errorMsg != null ? errorMsg : "网络异常");
                    }
                });
    }

    /**
     * 发送心跳上报
     *
     * @param orderId     订单ID
     * @param timestamp   未使用
     * @param callback    回调接口
     */
    public void sendHeartbeat(long orderId, long timestamp, CountdownCallback callback) {
        // Sends only orderId. A successful heartbeat delivers the countdown data the server
        // returns, just as activation does.
        OkHttpUtils.builder()
                .url("/device/countdownHeartbeat")
                .addParam("orderId", String.valueOf(orderId))
                .post(false)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String result) {
                        CountdownResponse response;
                        try {
                            response = JSON.parseObject(result, CountdownResponse.class);
                        } catch (Throwable e) {
                            LimeLog.debug("[WARNING] /device/countdownHeartbeat 响应解析异常: " + e.getMessage());
                            callback.onFailure(ErrorCodeMapper.formatUserMessage("心跳失败", e));
                            return;
                        }
                        if (response != null && response.getCode() == 200) {
                            callback.onSuccess(response.getData());
                        } else {
                            String msg = response != null ? response.getMessage() : null;
                            LimeLog.debug("[WARNING] /device/countdownHeartbeat 业务失败 code="
                                    + (response != null ? response.getCode() : "null") + " msg=" + msg);
                            // Heartbeat business failures carry E3021, which keeps them distinct
                            // from the other methods' codes.
                            callback.onFailure("心跳失败 [E3021]");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errorMsg) {
                        callback.onFailure(errorMsg != null ? errorMsg : "网络异常");
                    }
                });
    }

    /**
     * 获取倒计时状态
     *
     * @param orderId 订单ID
     * @param callback 回调接口
     */
    public void getCountdownStatus(long orderId, CountdownCallback callback) {
        // Sent as a POST with orderId even though it only reads status; success delivers the
        // server's countdown data.
        OkHttpUtils.builder()
                .url("/device/getCountdownStatus")
                .addParam("orderId", String.valueOf(orderId))
                .post(false)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String result) {
                        CountdownResponse response;
                        try {
                            response = JSON.parseObject(result, CountdownResponse.class);
                        } catch (Throwable e) {
                            LimeLog.debug("[WARNING] /device/getCountdownStatus 响应解析异常: " + e.getMessage());
                            callback.onFailure(ErrorCodeMapper.formatUserMessage("查询倒计时状态失败", e));
                            return;
                        }
                        if (response != null && response.getCode() == 200) {
                            callback.onSuccess(response.getData());
                        } else {
                            String msg = response != null ? response.getMessage() : null;
                            LimeLog.debug("[WARNING] /device/getCountdownStatus 业务失败 code="
                                    + (response != null ? response.getCode() : "null") + " msg=" + msg);
                            // Status query failures carry E3031.
                            callback.onFailure("查询倒计时状态失败 [E3031]");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errorMsg) {
                        callback.onFailure(errorMsg != null ? errorMsg : "网络异常");
                    }
                });
    }

    /**
     * 取消倒计时
     *
     * @param orderId 订单ID
     * @param callback 回调接口
     */
    public void cancelCountdown(long orderId, CountdownCallback callback) {
        OkHttpUtils.builder()
                .url("/device/cancelCountdown")
                .addParam("orderId", String.valueOf(orderId))
                .post(false)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String result) {
                        CountdownResponse response;
                        try {
                            response = JSON.parseObject(result, CountdownResponse.class);
                        } catch (Throwable e) {
                            LimeLog.debug("[WARNING] /device/cancelCountdown 响应解析异常: " + e.getMessage());
                            callback.onFailure(ErrorCodeMapper.formatUserMessage("取消倒计时失败", e));
                            return;
                        }
                        if (response != null && response.getCode() == 200) {
                            // Success passes null instead of the response data, so callers must
                            // not dereference the argument on this path.
                            callback.onSuccess(null);
                        } else {
                            String msg = response != null ? response.getMessage() : null;
                            LimeLog.debug("[WARNING] /device/cancelCountdown 业务失败 code="
                                    + (response != null ? response.getCode() : "null") + " msg=" + msg);
                            // Cancellation failures carry E3041.
                            callback.onFailure("取消倒计时失败 [E3041]");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errorMsg) {
                        callback.onFailure(errorMsg != null ? errorMsg : "网络异常");
                    }
                });
    }

    /**
     * 获取当前用户活跃的倒计时列表
     *
     * @param callback 回调接口
     */
    public void getUserActiveCountdowns(CountdownListCallback callback) {
        // Sends no parameters of its own.
        OkHttpUtils.builder()
                .url("/device/getUserActiveCountdowns")
                .post(false)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String result) {
                        CountdownListResponse response;
                        try {
                            response = JSON.parseObject(result, CountdownListResponse.class);
                        } catch (Throwable e) {
                            LimeLog.debug("[WARNING] /device/getUserActiveCountdowns 响应解析异常: " + e.getMessage());
                            callback.onFailure(ErrorCodeMapper.formatUserMessage("查询活跃倒计时失败", e));
                            return;
                        }
                        if (response != null && response.getCode() == 200) {
                            List<CountdownInfo> list = response.getData();
                            // A null list in a 200 reply becomes a new empty ArrayList; for
                            // example, {"code":200} yields onSuccess with a list of size 0.
                            callback.onSuccess(list != null ? list : new ArrayList<>());
                        } else {
                            String msg = response != null ? response.getMessage() : null;
                            LimeLog.debug("[WARNING] /device/getUserActiveCountdowns 业务失败 code="
                                    + (response != null ? response.getCode() : "null") + " msg=" + msg);
                            // List query failures carry E3051.
                            callback.onFailure("查询活跃倒计时失败 [E3051]");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errorMsg) {
                        callback.onFailure(errorMsg != null ? errorMsg : "网络异常");
                    }
                });
    }
}
