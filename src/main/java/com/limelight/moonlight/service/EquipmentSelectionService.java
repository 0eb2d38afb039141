/*
 * Fetches the host configuration choices with a GET and delivers the parsed EquipmentSelectionData
 * only when the body is non-blank, parses, has code 200 and carries data. Each failure gets its
 * own text. A blank body gives 响应为空 and a non-200 or data-less reply gives the server message. A
 * JSON error gives 数据解析失败, any other exception gives 请求失败, and a transport error gives its own
 * message or 网络异常.
 */
package com.limelight.moonlight.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.limelight.LimeLog;
import com.limelight.moonlight.model.response.EquipmentSelectionResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import okhttp3.Call;

/**
 * 设备选择服务
 * 处理设备选择配置相关的网络请求
 */
public class EquipmentSelectionService {

    /**
     * 设备选择回调接口
     */
    public interface EquipmentSelectionCallback {
        /**
         * Never receives null, because the success branch checks the data first.
         */
        void onSuccess(EquipmentSelectionResponse.EquipmentSelectionData data);

        void onFailure(String errorMsg);
    }

    /**
     * 获取主机配置选择配置
     *
     * @param callback 回调接口
     */
    public void getEquipmentSelectionConfig(EquipmentSelectionCallback callback) {
        OkHttpUtils.builder()
                .url("/equipmentSelection/getEquipmentSelectionConfig")
                .get()
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String result) {
                        // Unlike the activity lookup, a blank body is a failure here rather than
                        // an empty success.
                        if (result == null || result.trim().isEmpty()) {
                            callback.onFailure("响应为空");
                            return;
                        }

                        try {
                            EquipmentSelectionResponse response = JSON.parseObject(result, EquipmentSelectionResponse.class);
                            // A 200 reply whose data is null goes to onFailure with the server's
                            // message, which may itself be null.
                            if (response != null && response.getCode() == 200 && response.getData() != null) {
                                callback.onSuccess(response.getData());
                            } else {
                                String errorMsg = response != null ? response.getMessage() : "未知错误";
                                callback.onFailure(errorMsg);
                            }
                        } catch (JSONException e) {
                            // JSONException is caught before the broader catch, so a malformed
                            // body reports 数据解析失败 rather than 请求失败.
                            LimeLog.debug("[WARNING] EquipmentSelectionService JSON解析失败: " + e.getMessage());
                            callback.onFailure("数据解析失败");
                        } catch (Exception e) {
                            // Any other exception thrown inside the try, including one from the
                            // caller's onSuccess, ends here.
                            LimeLog.debug("[WARNING] EquipmentSelectionService 处理失败: " + e.getMessage());
                            callback.onFailure("请求失败");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errorMsg) {
                        // Null transport messages are replaced with 网络异常.
                        callback.onFailure(errorMsg != null ? errorMsg : "网络异常");
                    }
                });
    }
}
