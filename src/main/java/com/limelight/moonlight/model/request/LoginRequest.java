/*
 * Login body; Lombok @Data generates its accessors, equals and toString.
 */
package com.limelight.moonlight.model.request;

import lombok.Data;

@Data
public class LoginRequest {

    private Integer type;

    private String username;

    private String password;

}
