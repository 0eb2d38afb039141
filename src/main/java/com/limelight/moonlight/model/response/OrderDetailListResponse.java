package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.OrderDetailData;

import lombok.Data;

/**
 * 订单详情列表接口响应
 */
@Data
public class OrderDetailListResponse {

    /**
     * 状态码
     */
    private int code;

    /**
     * 响应消息
     */
    private String message;

    /**
     * 订单详情数据
     */
    private OrderDetailData data;
}
