/*
 * Mutable holder for one device order row; Lombok generates accessors, a no-arg and an all-field
 * constructor, and value equality over all six fields.
 */
package com.limelight.moonlight.model.adapter;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class DeviceOrderDetailItem {
    String deviceName;

    Integer billingType;

    Long coins;

    Date serviceStartTime;

    Date serviceEndTime;

    Integer status;
}
