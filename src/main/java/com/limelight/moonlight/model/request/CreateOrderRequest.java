/*
 * Holds the fields of an order-creation request, filled from a DeviceOrderInfo plus a token and
 * billing type; Lombok @Data supplies the accessors.
 */
package com.limelight.moonlight.model.request;

import com.limelight.moonlight.model.entity.DeviceOrderInfo;

import lombok.Data;

@Data
public class CreateOrderRequest {

    private Long deviceId;

    private Long userId;

    private Long devicePriceId;

    private String token;

    /**
     * Lombok adds no no-arg constructor when one is declared, so this is the only constructor, and
     * a null orderInfo throws.
     */
    public CreateOrderRequest(DeviceOrderInfo orderInfo, String token, Integer billingType) {
        this.deviceId = orderInfo.getDeviceId();
        this.userId = orderInfo.getUserId();
        this.devicePriceId = orderInfo.getDevicePriceId();
        this.token = token;
        this.billingType = billingType;
    }

    private Integer billingType;
}
