/*
 * Code and message envelope whose data carries a nullable Boolean success flag and a Long order
 * id.
 */
package com.limelight.moonlight.model.response;

import lombok.Data;

@Data
public class AllocateDeviceResponse {

    private int code;

    private String message;

    private AllocateDeviceResult data;

    @Data
    public static class AllocateDeviceResult {

        private Boolean success;

        private Long orderId;

    }
}
