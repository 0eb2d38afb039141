/*
 * Backend registration reply: a code, a message and the created User as data.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.User;

import lombok.Data;

@Data
public class RegisterResponse {

    private int code;

    private String message;

    private User data;
}
