/*
 * Registration body; Lombok @Data generates accessors for the four fields.
 */
package com.limelight.moonlight.model.request;

import lombok.Data;

@Data
public class RegisterRequest {

    private String username;

    private String password;

    private String email;

    private String phone;

}
