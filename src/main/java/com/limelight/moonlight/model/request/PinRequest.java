/*
 * Lombok-generated accessors over five string fields; port is held as text, not a number.
 */
package com.limelight.moonlight.model.request;

import lombok.Data;

@Data
public class PinRequest {

    private String localIP;

    private String port;

    private String name;

    private String pin;

    private String token;

}
