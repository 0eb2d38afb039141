/*
 * Carries an int code and message with a list of PriceCardItem entries as its data.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.adapter.PriceCardItem;

import java.util.List;

import lombok.Data;

@Data
public class DeviceGroupListResponse {

    private int code;
    private String message;
    private List<PriceCardItem> data;
}
