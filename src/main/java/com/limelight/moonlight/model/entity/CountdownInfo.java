package com.limelight.moonlight.model.entity;

import lombok.Data;

/**
 * 倒计时消息实体类
 */
@Data
public class CountdownInfo {
    /**
     * 订单ID
     */
    private Long orderId;

    /**
     * 设备名称
     */
    private String deviceName;

    /**
     * 倒计时结束时间
     */
    private String countdownEndTime;

    /**
     * 原始倒计时分钟数
     */
    private Integer countdownMinutes;

    /**
     * 剩余倒计时秒数
     */
    private Long remainingSeconds;

    /**
     * 订单状态
     */
    private String status;
}
