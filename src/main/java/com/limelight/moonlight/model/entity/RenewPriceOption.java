/*
 * Describes one renewal choice: a device price id with its billing type, bitrate and coin price.
 */
package com.limelight.moonlight.model.entity;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class RenewPriceOption {
    private Long devicePriceId;
    private Integer billingType;
    private Integer bitrate;
    private Long priceCoins;
}
