/*
 * Pairs a device's name, IP and port with its order.
 */
package com.limelight.moonlight.model.entity;

import lombok.Data;

@Data
public class DeviceOrderDetail {
    private String name;
    private String IP;
    private String port;
    private DeviceOrderInfo deviceOrderInfo;
}
