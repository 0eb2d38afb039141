/*
 * Code and message envelope that wraps an AppUpdate entity as its data.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.AppUpdate;

import lombok.Data;

@Data
public class AppUpdateResponse {


    private int code;

    private String message;

    private AppUpdate data;
}
