/*
 * Envelope with an int code, a message and nullable Boolean data.
 */
package com.limelight.moonlight.model.response;

import lombok.Data;

@Data
public class BooleanBaseResponse {

    private int code;

    private String message;

    private Boolean data;
}
