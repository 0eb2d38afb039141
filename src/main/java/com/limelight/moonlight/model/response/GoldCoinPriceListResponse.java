/*
 * Carries a list of GlodenCoinsItem entries as data beside a result code and message.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.adapter.GlodenCoinsItem;

import java.util.List;

import lombok.Data;

@Data
public class GoldCoinPriceListResponse {
    private int code;
    private String message;
    private List<GlodenCoinsItem> data;
}
