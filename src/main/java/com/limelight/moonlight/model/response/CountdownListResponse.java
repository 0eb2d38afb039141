/*
 * Pairs an int code and message with a list of CountdownInfo items; Lombok @Data generates
 * getters, setters, equals, hashCode and toString.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.CountdownInfo;

import java.util.List;

import lombok.Data;

@Data
public class CountdownListResponse {

    private int code;
    private String message;
    private List<CountdownInfo> data;
}
