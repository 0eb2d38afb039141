/*
 * Carries an int code, a message and a list of Long values.
 */
package com.limelight.moonlight.model.response;

import java.util.List;

import lombok.Data;

@Data
public class DevicePriceResponse {

    private int code;
    private String message;
    private List<Long> data;
}
