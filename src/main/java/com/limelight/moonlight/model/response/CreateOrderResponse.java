/*
 * Wraps an int code and message around one DeviceOrderInfo held in data.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.DeviceOrderInfo;

import lombok.Data;

@Data
public class CreateOrderResponse {
    private int code;
    private String message;
    private DeviceOrderInfo data;
}
