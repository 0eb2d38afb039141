/*
 * Mutable record of one gold coin order, with Lombok accessors and value equality over all six
 * fields.
 */
package com.limelight.moonlight.model.adapter;

import java.math.BigDecimal;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes the fields in declaration order, so reordering them changes its
 * signature.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class GoldCoinOrderDetailItem {

    Long coins;

    BigDecimal amount;

    String paymentMethod;

    String transactionId;

    Integer status;

    Date createTime;
}
