/*
 * Holds one device order, linking a user, a device and a price entry with the coins charged, start
 * and end times, status, billing type, bitrate and a notice flag. An order can be seeded from an
 * available-device record and then filled in by merging partial orders through update, where only
 * non-null fields overwrite. toString turns status and billing type into text through arrays in
 * DeviceConstant.
 */
package com.limelight.moonlight.model.entity;

import com.limelight.moonlight.constant.DeviceConstant;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class DeviceOrderInfo {
    private Long orderId;
    private Long deviceId;
    private Long userId;
    private Long devicePriceId;
    private BigDecimal totalCoins;
    private Date startedAt;
    private Date endedAt;
    private Integer status;
    private Integer billingType;
    private Double bitrate;
    /**
     * Starts as false, so even a freshly built order passed to update overwrites this flag unless
     * it was set to null.
     */
    private Boolean isSendNotice = false;

    public DeviceOrderInfo() {

    }

    /**
     * Copies only the device, price entry and billing type; every other field stays null.
     */
    public DeviceOrderInfo(GetAvailbaleDevice getAvailbaleDevice) {
        deviceId = getAvailbaleDevice.getDeviceId();
        devicePriceId = getAvailbaleDevice.getDevicePriceId();
        billingType = getAvailbaleDevice.getBillingType();
    }

    // Copies every non-null field of the given order into this one
    public void update(DeviceOrderInfo order) {
        // A null field means leave unchanged, so update cannot clear a field back to null.
        if (order.orderId != null)
            this.orderId = order.orderId;
        if (order.deviceId != null)
            this.deviceId = order.deviceId;
        if (order.userId != null)
            this.userId = order.userId;
        if (order.devicePriceId != null)
            this.devicePriceId = order.devicePriceId;
        if (order.totalCoins != null)
            this.totalCoins = order.totalCoins;
        if (order.startedAt != null)
            this.startedAt = order.startedAt;
        if (order.endedAt != null)
            this.endedAt = order.endedAt;
        if (order.status != null)
            this.status = order.status;
        if (order.billingType != null)
            this.billingType = order.billingType;
        if (order.bitrate != null)
            this.bitrate = order.bitrate;
        if (order.isSendNotice != null)
            this.isSendNotice = order.isSendNotice;
    }

    @Override
    public String toString() {
        // A null status or billingType prints as null; a set one must be a valid index into the
        // constant arrays, or this throws.
        return "\n { status=" + (status != null ? DeviceConstant.recharge_status[status] : null)
                + ", \nbillingType=" + (billingType != null ? DeviceConstant.BillingTypeText[billingType] : null) +
                ",\norderId=" + orderId + ",\ndeviceId=" + deviceId + ", \ntotalCoins=" + totalCoins + ", \nbitrate=" + bitrate + "\n }";
    }

}
