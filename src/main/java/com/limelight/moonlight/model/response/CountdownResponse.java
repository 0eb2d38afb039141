/*
 * Carries an int code, a message and a single CountdownInfo, with Lombok-generated accessors.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.CountdownInfo;

import lombok.Data;

@Data
public class CountdownResponse {

    private int code;
    private String message;
    private CountdownInfo data;
}
