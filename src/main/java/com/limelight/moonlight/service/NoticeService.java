/*
 * Loads the latest notice text from the server and never reports an error to the caller. Every
 * failure path substitutes a fixed welcome string through onSuccess: an empty body, a non-JSON
 * body, a non-200 code, a parse exception and a network failure. This is why the callback
 * interface declares only onSuccess.
 */
package com.limelight.moonlight.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.limelight.LimeLog;
import com.limelight.moonlight.model.response.StringBaseResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import okhttp3.Call;

public class NoticeService {
    
    /**
     * 获取最新通知
     */
    public void getLatestNotice(GetLatestNoticeCallback callback) {
        OkHttpUtils.builder()
                .url("/notice/getLatestNotice")
                .get()
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String data) {
                        // 检查响应数据是否有效
                        if (data == null || data.trim().isEmpty()) {
                            LimeLog.debug("[WARNING] NoticeService 响应数据为空");
                            callback.onSuccess("    欢迎使用果真云。");
                            return;
                        }
                        
                        // 检查是否是JSON响应
                        if (!data.startsWith("{") && !data.startsWith("[")) {
                            LimeLog.debug("[WARNING] NoticeService 非JSON响应: " + data);
                            callback.onSuccess("    欢迎使用果真云。");
                            return;
                        }
                        
                        try {
                            // 尝试解析JSON响应
                            StringBaseResponse noticeResponse = JSON.parseObject(data, StringBaseResponse.class);
                            LimeLog.debug("[INFO] NoticeService 响应数据: " + noticeResponse);
                            // Only code 200 yields the server's notice. Its data may still be null
                            // and is passed through unchanged.
                            if (noticeResponse != null && noticeResponse.getCode() == 200) {
                                callback.onSuccess(noticeResponse.getData());
                            } else {
                                // 如果服务端返回错误，显示默认通知
                                LimeLog.debug("[WARNING] NoticeService 服务端返回错误: " + (noticeResponse != null ? noticeResponse.getCode() : "未知错误"));
                                callback.onSuccess("    欢迎使用果真云。");
                            }
                        } catch (JSONException e) {
                            LimeLog.debug("[WARNING] NoticeService JSON解析失败: " + data);
                            callback.onSuccess("    欢迎使用果真云。");
                        } catch (Exception e) {
                            LimeLog.debug("[WARNING] NoticeService 处理响应失败");
                            callback.onSuccess("    欢迎使用果真云。");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        // 网络错误时显示默认通知
                        callback.onSuccess("    欢迎使用，果真云。");
                    }
                });
    }

    public interface GetLatestNoticeCallback {
        void onSuccess(String data);
    }
}
