package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.WxPay;

import lombok.Data;

/**
 * 微信支付下单响应
 */
@Data
public class WxPayResponse {

    /**
     * 状态码
     */
    private int code;

    /**
     * 响应消息
     */
    private String message;

    /**
     * 支付信息
     */
    private WxPay data;
}
