/*
 * Asks the backend for the renewal price list of one order with an asynchronous GET, parses the
 * JSON reply with fastjson and reports to the caller's callback. A reply with code 200 goes to
 * onSuccess with its data; everything else, including transport errors, goes to onFailure with a
 * message.
 */
package com.limelight.moonlight.service.Device;

import com.alibaba.fastjson.JSON;
import com.limelight.moonlight.model.response.RenewPriceListResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import java.util.List;

import okhttp3.Call;

public class DeviceGroupService {


    /**
     * 续费时需要的价格列表
     *
     * @param orderId         订单id
     * @param callback        回调
     */
    public void getRenewPriceList(Long orderId, GetRenewPriceCallback callback) {
        OkHttpUtils builder = OkHttpUtils.builder();
        builder.url("/device/getRenewPriceList")
                .addParam("orderId", orderId.toString())
                .get().async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String json) {
                        RenewPriceListResponse res = JSON.parseObject(json, RenewPriceListResponse.class);
                        // A body that does not parse to an object, or any code other than 200,
                        // counts as failure, so onSuccess only ever sees a 200 reply.
                        if (res == null || res.getCode() != 200) {

                            // Uses the server's own message when there is one, and the fixed text
                            // when the body did not parse or carried no message.
                            String message = (res != null && res.getMessage() != null)
                                    ? res.getMessage()
                                    : "服务响应异常";
                            callback.onFailure(message);
                            return;
                        }
                        // The data list is passed on as parsed, so a 200 reply without data gives
                        // onSuccess a null list.
                        callback.onSuccess(res.getData());
                    }

                    @Override
                    public void onFailure(Call call, String error) {
                        // A null transport error is replaced by a fixed network message, so this
                        // path never hands the caller a null string.
                        callback.onFailure(error == null ? "网络异常" : error);
                    }
                });
    }

    /**
     * The list is a raw type, so callers must cast its elements themselves.
     */
    public interface GetRenewPriceCallback {
        void onSuccess(List data);
        void onFailure(String error);
    }

}
