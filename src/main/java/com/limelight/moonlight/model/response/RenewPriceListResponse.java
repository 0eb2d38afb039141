package com.limelight.moonlight.model.response;

import com.limelight.moonlight.model.entity.RenewPriceOption;

import java.util.List;

import lombok.Data;

/**
 * 续费价格列表接口响应
 */
@Data
public class RenewPriceListResponse {

    /**
     * 状态码
     */
    private int code;

    /**
     * 响应消息
     */
    private String message;

    /**
     * 续费价格列表数据
     */
    private List<RenewPriceOption> data;
}
