/*
 * Redeems a discount code for a user with one POST that carries userId, discountCode and a fresh
 * random requestId. It passes the data string of the parsed response to the callback, and
 * transport errors go to onFailure.
 */
package com.limelight.moonlight.service;

import com.alibaba.fastjson.JSON;
import com.limelight.moonlight.model.response.StringBaseResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import java.util.UUID;

import okhttp3.Call;

/**
 * 优惠券服务
 * 处理优惠券兑换相关的网络请求
 */
public class CouponService {

    /**
     * 兑换优惠券回调接口
     */
    public interface ExchangeCouponCallback {
        void onSuccess(String result);

        void onFailure(String errorMsg);
    }

    /**
     * 兑换优惠券
     *
     * @param userId       用户ID
     * @param discountCode 优惠券码
     * @param callback     回调接口
     */
    public void exchangeCoupon(Long userId, String discountCode, ExchangeCouponCallback callback) {
        // A new UUID is made on every call, so calling exchangeCoupon again for a retry sends a
        // different requestId.
        String requestId = UUID.randomUUID().toString();
        // userId must be non-null, since toString is called on it while the request is built.
        OkHttpUtils.builder()
                .url("/coupon/exchangeCoupon")
                .addParam("userId", userId.toString())
                .addParam("discountCode", discountCode)
                .addParam("requestId", requestId)
                .post(false)
                .async(new OkHttpUtils.ICallBack() {
                    @Override
                    public void onSuccessful(Call call, String result) {
                        // The response code is not inspected: whatever its value, a parsed
                        // response goes to onSuccess with its data string, which may be null.
                        StringBaseResponse response = JSON.parseObject(result, StringBaseResponse.class);
                        if (response != null) {
                            callback.onSuccess(response.getData());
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
