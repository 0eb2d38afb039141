/*
 * Fetches the gold coin price list from the server with a single GET request built through
 * OkHttpUtils. The body is parsed with fastjson into a response wrapper, and the result reaches
 * the caller's callback as either onSuccess with the list or onFailure with a message.
 */
package com.limelight.moonlight.service;

import com.alibaba.fastjson.JSON;
import com.limelight.moonlight.model.response.GoldCoinPriceListResponse;
import com.limelight.moonlight.utils.OkHttpUtils;

import java.util.List;

import okhttp3.Call;

public class GoldCoinPriceService {
    public void getGoldCoinPriceList(GoldCoinPriceCallback goldCoinPriceCallback) {
        OkHttpUtils.builder()
                .url("/goldCoinPrice/getGoldCoinPriceList")
                .get()
                .async(new OkHttpUtils.ICallBack() {

                    @Override
                    public void onSuccessful(Call call, String data) {
                        GoldCoinPriceListResponse goldCoinPriceListResponse = JSON.parseObject(data, GoldCoinPriceListResponse.class);
                        // A null parse result and any code other than 200 both count as failure.
                        // The server's message is used when a response was parsed; otherwise a
                        // fixed fallback text is used.
                        if (goldCoinPriceListResponse == null || goldCoinPriceListResponse.getCode() != 200) {
                            goldCoinPriceCallback.onFailure(goldCoinPriceListResponse != null ? goldCoinPriceListResponse.getMessage() : "系统繁忙");
                            return;
                        }
                        goldCoinPriceCallback.onSuccess(goldCoinPriceListResponse.getData());
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {
                        // A transport error with no message gets the same fixed fallback text as
                        // an unparsed body.
                        goldCoinPriceCallback.onFailure(errMsg == null ? "系统繁忙" : errMsg);
                    }
                });
    }

    public interface GoldCoinPriceCallback {
        /**
         * The list is a raw List, so callers must cast its elements themselves.
         */
        void onSuccess(List data);
        void onFailure(String errMsg);
    }
}
