/*
 * Holds one order linking a device, a user and a device price, with its coin total, service start
 * and end times, status and timestamps; Lombok's @Data supplies accessors.
 */
package com.limelight.moonlight.model.entity;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * <p>
 * 订单表，关联设备、用户及套餐
 * </p>
 *
 */
@Data
public class Orders  {

    private Long orderId;

    private Long deviceId;

    private Long userId;

    private Long devicePriceId;

    private BigDecimal totalCoins;

    private Date startedAt;

    private Date endedAt;

    private Integer status;

    private Date createdAt;

    private Date updatedAt;

    private Date deletedAt;


}
