/*
 * Fetches the latest activity link and picture URL with one GET request and reports the outcome
 * through ActivityInfoCallback. A blank or non-JSON body counts as success with two empty strings,
 * so callers see "no activity" rather than an error. A parsed body with code 200 and non-null data
 * yields the data's url and imageUrl. Any other reply, a parse error or a transport failure goes
 * to onFailure.
 */
package com.limelight.moonlight.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.limelight.LimeLog;
import com.limelight.moonlight.model.response.ActivityCenterResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import okhttp3.Call;

/**
 * 活动中心服务
 * 处理活动中心相关的网络请求
 */
public class ActivityCenterService {

    /**
     * 活动信息回调接口
     */
    public interface ActivityInfoCallback {
        /**
         * Receives empty strings for both values when the body is blank or does not start like
         * JSON; otherwise the values come from the parsed data.
         */
        void onSuccess(String url, String pictureUrl);

        /**
         * Receives the server message for a non-200 or data-less response, and the fixed text 暂无活动
         * for parse errors, other exceptions and transport failures.
         */
        void onFailure(String error);
    }

    /**
     * 获取活动信息
     *
     * @param callback 回调接口
     */
    public void getActivityInfo(ActivityInfoCallback callback) {
        // Uses builder(15) rather than the no-argument builder the other services call, and sends
        // a GET with no parameters.
        OkHttpUtils.builder(15)
                .url("/activity/getLatestActivityUrl")
                .get()
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String result) {
                        // 检查响应是否有效
                        if (result == null || result.trim().isEmpty()) {
                            callback.onSuccess("", "");
                            return;
                        }

                        // 检查响应是否是有效的 JSON 格式
                        if (!result.startsWith("{") && !result.startsWith("[")) {
                            LimeLog.debug("[WARNING] ActivityCenterService 非JSON响应: " + result);
                            callback.onSuccess("", "");
                            return;
                        }

                        try {
                            ActivityCenterResponse response = JSON.parseObject(result, ActivityCenterResponse.class);
                            // All three checks are needed: a 200 reply with null data would
                            // otherwise fail at getData().getUrl().
                            if (response != null && response.getCode() == 200 && response.getData() != null) {
                                callback.onSuccess(response.getData().getUrl(), response.getData().getImageUrl());
                            } else {
                                String errorMsg = response != null ? response.getMessage() : "暂无活动";
                                callback.onFailure(errorMsg);
                            }
                        } catch (JSONException e) {
                            // Logs the raw body rather than the exception, so the log shows what
                            // the server actually returned.
                            LimeLog.debug("[WARNING] ActivityCenterService JSON解析失败: " + result);
                            callback.onFailure("暂无活动");
                        } catch (Exception e) {
                            LimeLog.debug("[WARNING] ActivityCenterService 处理响应失败");
                            callback.onFailure("暂无活动");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errorMsg) {
                        // The transport detail only reaches the log; the caller gets the generic
                        // no-activity text.
                        LimeLog.debug("[WARNING] getActivityInfo onFailure: " + errorMsg);
                        callback.onFailure("暂无活动");
                    }
                });
    }
}
