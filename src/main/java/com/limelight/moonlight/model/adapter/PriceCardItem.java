/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString, so this class only
 * carries one device group's pricing data.
 */
package com.limelight.moonlight.model.adapter;

import java.util.List;

import lombok.Data;

/**
 * 价格卡片项数据模型
 */
@Data
public class PriceCardItem {
    private Long deviceGroupId;      // 设备组ID
    private String name;             // 设备组名称
    private Long deviceCount;        // 设备组下的设备数量
    private Double bitrate;          // 码率
    private Long timingPrice;        // 时长价格
    /**
     * Held as a list, so one card can carry more than one of these prices.
     */
    private List<Long> charterFlightCost; // 包机价格
}
