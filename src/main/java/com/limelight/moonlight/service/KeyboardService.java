/*
 * Wraps three keyboard endpoints: a search by keywords and type, a lookup by id, and an upload.
 * Each method builds one request with OkHttpUtils, parses the body with fastjson into its own
 * response class, and reports through its own callback interface. All three handlers follow the
 * same rule. Code 200 passes getData to onSuccess. Any other code, or a null parse result, goes to
 * onFailure with the server message or a fixed fallback. A transport failure passes its error
 * text, or a network fallback when that text is null.
 */
package com.limelight.moonlight.service;

import com.alibaba.fastjson.JSON;
import com.limelight.moonlight.model.response.BooleanBaseResponse;
import com.limelight.moonlight.model.response.KeyboardItemResponse;
import com.limelight.moonlight.model.response.StringBaseResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import java.util.List;

import okhttp3.Call;

public class KeyboardService {
    /**
     * The int type is sent as its decimal string, so type 2 becomes the query value "2".
     */
    public void getKeyboardList(String keywords,int type,KeyboardItemCallback keyboardItemCallback) {
        OkHttpUtils.builder()
                .url("/keyboard/getKeyboardList")
                .addParam("keywords", keywords)
                .addParam("type", String.valueOf(type))
                .get()
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String data)  {
                        KeyboardItemResponse response = JSON.parseObject(data, KeyboardItemResponse.class);
                        // A null parse result is handled together with a non-200 code, so both
                        // reach onFailure. The server message is used only when a response object
                        // exists.
                        if (response == null || response.getCode() != 200) {
                            keyboardItemCallback.onFailure(response != null ? response.getMessage() : "服务器响应异常");
                            return;
                        }
                        keyboardItemCallback.onSuccess(response.getData());
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        keyboardItemCallback.onFailure(errMsg == null ? "网络异常" : errMsg);
                    }
                });
    }

    /**
     * String.valueOf(id) turns a null id into the text "null" instead of throwing, so the request
     * is still sent in that case.
     */
    public void getKeyboardById(Long id, KeyboardStringCallback keyboardStringCallback) {
        OkHttpUtils.builder()
                .url("/keyboard/getKeyboardById")
                .addParam("id", String.valueOf(id))
                .get()
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String data)  {
                        StringBaseResponse response = JSON.parseObject(data, StringBaseResponse.class);
                        if (response == null || response.getCode() != 200) {
                            keyboardStringCallback.onFailure(response != null ? response.getMessage() : "服务器响应异常");
                            return;
                        }
                        // Here the keyboard arrives as a single string in data, unlike the list
                        // returned by the search endpoint.
                        keyboardStringCallback.onSuccess(response.getData());
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        keyboardStringCallback.onFailure(errMsg == null ? "网络异常" : errMsg);
                    }
                });
    }

    /**
     * userId must be non-null because toString is called on it while the request is built. The
     * keyboard content goes in the keyboard parameter.
     */
    public void uploadKeyboard(String data, String name, Long userId, KeyboardUploadCallback keyboardUploadCallback) {
        OkHttpUtils.builder()
                .url("/keyboard/uploadKeyboard")
                .addParam("keyboard", data)
                .addParam("name", name)
                .addParam("userId", userId.toString())
                .post(true)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String response)  {
                        BooleanBaseResponse booleanBaseResponse = JSON.parseObject(response, BooleanBaseResponse.class);
                        if (booleanBaseResponse == null || booleanBaseResponse.getCode() != 200) {
                            keyboardUploadCallback.onFailure(booleanBaseResponse != null ? booleanBaseResponse.getMessage() : "服务器响应异常");
                            return;
                        }
                        // The server's Boolean is forwarded as it is, so a 200 response can still
                        // deliver false or null to onSuccess.
                        keyboardUploadCallback.onSuccess(booleanBaseResponse.getData());
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        keyboardUploadCallback.onFailure(errMsg == null ? "网络异常" : errMsg);
                    }
                });
    }

    public interface KeyboardItemCallback {
        void onSuccess(List<com.limelight.moonlight.model.adapter.KeyboardItem> data);
        void onFailure(String errMsg);
    }

    public interface KeyboardStringCallback {
        void onSuccess(String data);
        void onFailure(String errMsg);
    }

    public interface KeyboardUploadCallback {
        void onSuccess(Boolean data);
        void onFailure(String errMsg);
    }
}
