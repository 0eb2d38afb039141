/*
 * Carries an int code and message with a list of DeviceOrderDetail records; @Data generates
 * getters and setters.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.DeviceOrderDetail;

import java.util.List;

import lombok.Data;

@Data
public class DeviceOrderDetailResponse {

    private int code;
    private String message;
    private List<DeviceOrderDetail> data;
}
