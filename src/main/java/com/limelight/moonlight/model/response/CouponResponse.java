/*
 * Describes one coupon by its discount code, an exact BigDecimal amount, and redeemed and expiry
 * Dates, with no code or message fields.
 */
package com.limelight.moonlight.model.response;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class CouponResponse {

    private String discountCode;

    private BigDecimal amount;
    private Date redeemedAt;
    private Date expiresAt;

}
