/*
 * Carries a list of OperationManualItem entries as data beside a result code and message.
 */
package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.adapter.OperationManualItem;

import java.util.List;

import lombok.Data;

@Data
public class OperationManualResponse {
    private int code;
    private String message;
    private List<OperationManualItem> data;
}
