/*
 * Retrieves the list of operation manual entries with one GET request and reports the parsed
 * items, or an error message, through OperationManualCallback. It accepts a null callback: every
 * call is guarded, so the request still runs when nobody listens for the result. fastjson's
 * JSONException is caught, so a malformed body becomes a failure report.
 */
package com.limelight.moonlight.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.limelight.LimeLog;
import com.limelight.moonlight.model.response.OperationManualResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import java.util.List;

import okhttp3.Call;

public class OperationManualService {
    
    public interface OperationManualCallback {
        void onSuccess(List<com.limelight.moonlight.model.adapter.OperationManualItem> data);
        void onFailure(String errMsg);
    }
    
    /**
     * 获取使用说明列表
     * @param callback 回调接口
     */
    public void getOperationManualList(OperationManualCallback callback) {
        OkHttpUtils.builder()
                .url("/operationManual/getList")
                .get()
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        // Only JSONException is caught here. Any other runtime exception from
                        // parsing or from the callback is not handled in this method.
                        try {
                            OperationManualResponse response = JSON.parseObject(data, OperationManualResponse.class);
                            // A null response and a non-200 code both report failure. The server
                            // message is preferred, and the fixed parse-failure text is used only
                            // when nothing was parsed.
                            if (response == null || response.getCode() != 200) {
                                if (callback != null) {
                                    String errMsg = (response != null) ? response.getMessage() : "数据解析失败";
                                    callback.onFailure(errMsg);
                                }
                                return;
                            }
                            if (callback != null) {
                                callback.onSuccess(response.getData());
                            }
                        } catch (JSONException e) {
                            LimeLog.debug("[WARNING] OperationManualService JSON解析失败: " + e.getMessage());
                            if (callback != null) {
                                callback.onFailure("数据解析失败");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        if (callback != null) {
                            // A null transport message falls back to a fixed network-error text.
                            callback.onFailure(errMsg == null ? "网络异常" : errMsg);
                        }
                    }
                });
    }
}
