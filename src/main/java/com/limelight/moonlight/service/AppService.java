/*
 * Requests the latest app version with a GET and passes the parsed AppUpdate to the callback when
 * the server reports code 200. Any other code sends the server's message to onFailure, and a null
 * parse result sends 数据解析失败. Transport errors pass their own message through, or 网络异常 when that
 * message is null.
 */
package com.limelight.moonlight.service;

import com.alibaba.fastjson.JSON;
import com.limelight.LimeLog;
import com.limelight.moonlight.model.entity.AppUpdate;
import com.limelight.moonlight.model.response.AppUpdateResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import okhttp3.Call;

/**
 * 应用服务
 * 处理应用相关的网络请求
 */
public class AppService {

    /**
     * 获取最新版本回调接口
     */
    public interface AppUpdateCallback {
        /**
         * The update can be null, because success is decided by the response code alone and the
         * data is not checked.
         */
        void onSuccess(AppUpdate update);

        void onFailure(String errorMsg);
    }

    /**
     * 获取最新版本更新信息
     *
     * @param callback 回调接口
     */
    public void getLastestVersion(AppUpdateCallback callback) {
        OkHttpUtils.builder()
                .url("/app/getLastestVersion")
                .get()
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String result) {
                        // Parsing is not wrapped in a try: a malformed body throws, and
                        // OkHttpUtils.async passes that on to onFailure as a parse error (E2001).
                        AppUpdateResponse appUpdateResponse = JSON.parseObject(result, AppUpdateResponse.class);
                        if (appUpdateResponse != null && appUpdateResponse.getCode() == 200) {
                            // The data is logged through its string form before being handed on
                            // unchanged.
                            LimeLog.debug("[INFO] AppService Data: " + appUpdateResponse.getData());
                            callback.onSuccess(appUpdateResponse.getData());
                        } else {
                            String errorMsg = appUpdateResponse != null ? appUpdateResponse.getMessage() : "数据解析失败";
                            callback.onFailure(errorMsg);
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errorMsg) {
                        // Null transport messages are replaced so the callback always gets a
                        // non-null text on this path.
                        callback.onFailure(errorMsg != null ? errorMsg : "网络异常");
                    }
                });
    }
}
