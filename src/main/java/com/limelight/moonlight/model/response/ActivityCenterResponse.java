/*
 * Response envelope with an int code, a message and a nested data object holding two URL strings.
 */
package com.limelight.moonlight.model.response;

import lombok.Data;

@Data
public class ActivityCenterResponse {

    private int code;

    private String message;

    private ActivityData data;

    @Data
    public static class ActivityData {

        private String url;

        private String imageUrl;
    }
}
