package com.limelight.moonlight.model.response;

import lombok.Data;

/**
 * 字符串基础响应
 * <p>
 * 用于接收 code、message 和 String 类型 data 的接口响应
 */
@Data
public class StringBaseResponse {

    /**
     * 状态码
     */
    private int code;

    /**
     * 响应消息
     */
    private String message;

    /**
     * 响应数据（字符串类型）
     */
    private String data;

}
