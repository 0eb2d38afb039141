/*
 * Wraps a single GetAvailbaleDevice as data beside a result code and message.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.GetAvailbaleDevice;

import lombok.Data;

@Data
public class GetAvailableDeviceResponse {
    private int code;
    private String message;
    private GetAvailbaleDevice data;
}
