/*
 * Fetches a user's order detail list over HTTP and hands the parsed data to a callback the caller
 * supplies. getOrderDetailList builds a GET request with the user id as a query parameter and
 * parses the reply body with fastjson. It calls OrderDetailCallback.onSuccess only when parsing
 * yields a response whose code is 200.
 */
package com.limelight.moonlight.service.Order;

import com.alibaba.fastjson.JSON;
import com.limelight.moonlight.model.entity.OrderDetailData;
import com.limelight.moonlight.model.response.OrderDetailListResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import okhttp3.Call;

public class OrderDetailSerivice {

    // 获取订单详情列表
    public void getOrderDetailList(Long userId, final OrderDetailCallback orderDetailCallback) {
        OkHttpUtils.builder()
                .url("/order/getOrderDetailList")
                .addParam("userId", userId.toString())
                .get()
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String responseBody) {
                        OrderDetailListResponse response = JSON.parseObject(responseBody, OrderDetailListResponse.class);
                        if (response != null && response.getCode() == 200) {
                            OrderDetailData data = response.getData();
                            orderDetailCallback.onSuccess(data);
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errorMessage) {
                    }
                });
    }

    public interface OrderDetailCallback {
        void onSuccess(OrderDetailData data);
    }
}
