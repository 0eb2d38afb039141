/*
 * Groups order summaries, recharge records and coupon responses in one holder; Lombok's @Data
 * generates its accessors.
 */
package com.limelight.moonlight.model.entity;

import com.limelight.moonlight.model.response.CouponResponse;

import java.util.List;

import lombok.Data;

@Data
public class OrderDetailData {
    private List<OrdersResponse> ordersList;
    private List<RechargeRecord> rechargeRecordList;
    private List<CouponResponse> couponList;
}
