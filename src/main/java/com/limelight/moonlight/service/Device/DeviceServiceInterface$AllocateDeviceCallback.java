package com.limelight.moonlight.service.Device;

public interface DeviceServiceInterface$AllocateDeviceCallback {
    /**
     * orderId is null when the response carries no data.
     */
    void onSuccess(Boolean isSuc, Long orderId);
    void onFailure(String message);
}
