/*
 * Flattened order view with device name, billing type, coins, service window and status; @Data
 * makes accessors despite package-private fields.
 */
package com.limelight.moonlight.model.entity;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class OrdersResponse {

    String deviceName;
    Integer billingType;
    BigDecimal coins;
    Date serviceStartTime;
    Date serviceEndTime;
    Integer status;
}
