/*
 * Envelope with a nullable Integer payload; the primitive code defaults to 0.
 */
package com.limelight.moonlight.model.response;

import lombok.Data;

@Data
public class IntegerBaseResponse {
    private int code;
    private String message;
    private Integer data;
}
