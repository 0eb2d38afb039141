/*
 * Holds an int code, a message and a Boolean data value that can be null.
 */
package com.limelight.moonlight.model.response;

import lombok.Data;

@Data
public class CloseOrderResponse {

    private int code;

    private String message;

    private Boolean data;
}
