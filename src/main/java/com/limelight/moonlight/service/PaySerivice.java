/*
 * Creates payment orders for a gold coin package through two endpoints: wxPay returns a WxPay
 * object and aliPay returns a string payload. Both send userId, the price id and quantity as text,
 * parse the reply with fastjson inside a try block, and report through their own callback. wxPay
 * reduces every failure, including transport errors, to one generic message. aliPay forwards the
 * server's message or the transport message.
 */
package com.limelight.moonlight.service;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.limelight.moonlight.model.entity.WxPay;
import com.limelight.moonlight.model.response.StringBaseResponse;
import com.limelight.moonlight.model.response.WxPayResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import okhttp3.Call;

public class PaySerivice {
    /**
     * The parameter goodCoinPriceId is sent under the goldCoinPriceId key. userId and
     * goodCoinPriceId must both be non-null, since toString is called on each.
     */
    public void wxPay(Long userId, Long goodCoinPriceId, int quantity, WxPayCallBack wxPayCallBack) {
        OkHttpUtils.builder()
                .url("/wx/pay")
                .addParam("userId", userId.toString())
                .addParam("goldCoinPriceId", goodCoinPriceId.toString())
                .addParam("quantity", String.valueOf(quantity))
                .post(false)
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        try{
                            WxPayResponse wxPayResponse = JSON.parseObject(data, WxPayResponse.class);
                            // A null parse result is checked explicitly. Exceptions thrown by
                            // parsing, or by the callback inside the try block, are caught below
                            // and turned into the same generic message.
                            if (wxPayResponse == null){
                                wxPayCallBack.onFailure("支付失败");
                                return;
                            }
                            if (wxPayResponse.getCode() == 200){
                                wxPayCallBack.onSuccess(wxPayResponse.getData());
                            }else {
                                wxPayCallBack.onFailure(wxPayResponse.getMessage());
                            }
                        }catch(Exception e){
                            wxPayCallBack.onFailure("支付失败");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        // The transport error text is dropped here, so callers see the generic
                        // message whatever the cause.
                        wxPayCallBack.onFailure("支付失败");
                    }
                });
    }

    /**
     * 支付宝支付
     */
    public void aliPay(Long userId, Long goldCoinPriceId, int quantity, AliPayCallBack callback) {
        OkHttpUtils.builder()
                .url("/ali/pay")
                .addParam("userId", userId.toString())
                .addParam("goldCoinPriceId", goldCoinPriceId.toString())
                .addParam("quantity", String.valueOf(quantity))
                .post(false)
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data)  {
                        try {
                            StringBaseResponse response = JSON.parseObject(data, StringBaseResponse.class);
                            // A null parse result makes toString throw at this point. The catch
                            // below turns that into the generic retry message. The reply is logged
                            // under the RechargeActivity tag.
                            Log.d("RechargeActivity", response.toString());
                            if (response.getCode() == 200) {
                                callback.onSuccess(response.getData());
                            } else {
                                callback.onFailure(response.getMessage());
                            }
                        }catch (Exception e){
                                callback.onFailure("系统出现异常，请稍后重试！！！");
                        }
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        // Unlike wxPay, the transport message is passed on, with a fixed
                        // network-error text when it is null.
                        callback.onFailure(errMsg == null ? "网络异常" : errMsg);
                    }
                });
    }


    public interface WxPayCallBack{
        void onSuccess(WxPay data);
        void onFailure(String errMsg);
    }

    public interface AliPayCallBack{
        void onSuccess(String data);
        void onFailure(String errMsg);
    }

}
