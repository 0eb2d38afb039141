/*
 * Carries a list of KeyboardItem entries as data, with Lombok generating accessors, equals and
 * hashCode.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.adapter.KeyboardItem;

import java.util.List;

import lombok.Data;

@Data
public class KeyboardItemResponse {
    private int code;
    private String message;
    private List<KeyboardItem> data;
}
