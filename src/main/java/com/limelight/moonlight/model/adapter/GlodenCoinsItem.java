/*
 * Serializable holder pairing a gold coin count with its price, with Lombok accessors and
 * field-by-field equality.
 */
package com.limelight.moonlight.model.adapter;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 金币数量与其对应价格项
 */
@Data
@EqualsAndHashCode
public class GlodenCoinsItem implements Serializable {

    private Long goldCoinPriceId;

    private Integer numberOfGoldCoins;

    /**
     * BigDecimal keeps the price exact, with no binary rounding.
     */
    private BigDecimal price;

//    是否赠送金币
    private Boolean isGiftGoldCoins;

    private Integer numberOfGoldCoinsGifted;

}
