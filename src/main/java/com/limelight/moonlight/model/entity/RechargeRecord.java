/*
 * Holds one recharge with its user, coins, amount paid, payment method, external transaction id,
 * status and timestamps; Lombok's @Data generates accessors.
 */
package com.limelight.moonlight.model.entity;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * <p>
 * 充值记录表
 * </p>
 *
 */
@Data
public class RechargeRecord {

    private Long rechargeId;

    private Long userId;

    /**
     * Whole-number coin count, kept apart from the decimal amount below.
     */
    private Long coins;

    private BigDecimal rechargeAmount;

    private String paymentMethod;

    private String transactionId;

    private Integer status;

    private Date createdAt;

    private Date updatedAt;

    private Date deletedAt;


}
