/*
 * Wraps an int code and message around one DevicePanabitInfo object, with Lombok accessors.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.DevicePanabitInfo;

import lombok.Data;

@Data
public class DevicePanabitInfoResponse {

    private int code;
    private String message;

    private DevicePanabitInfo data;
}
