/*
 * Manual entry built empty and filled through Lombok setters, as only a no-arg constructor exists;
 * equality compares all three fields.
 */
package com.limelight.moonlight.model.adapter;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 操作手册项
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode
public class OperationManualItem {

    private Long operationId; // 运营方式 ID

    private String title; // 运营方式标题

    private String url; // 运营方式 URL

}
