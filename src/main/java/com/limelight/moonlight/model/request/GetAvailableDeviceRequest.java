/*
 * Mutable holder for user, device group, price, billing and operator values, with Lombok-generated
 * accessors.
 */
package com.limelight.moonlight.model.request;

import lombok.Data;

@Data
public class GetAvailableDeviceRequest {

    private Long userId;

    private Long deviceGroupId;


    private Integer billingType;

    private Long devicePriceId;

    private Integer operatorCode;

}
