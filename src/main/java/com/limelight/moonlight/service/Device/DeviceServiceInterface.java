/*
 * Groups four callback interfaces, one for each device call. Each reports success with a Boolean
 * result, or failure with a message. Allocation also passes an order id.
 */
package com.limelight.moonlight.service.Device;

public interface DeviceServiceInterface {
    interface AllocateDeviceCallback {
        /**
         * orderId is null when the response carries no data.
         */
        void onSuccess(Boolean isSuc, Long orderId);
        void onFailure(String message);
    }

    interface CloseOrderCallback {
        void onSuccess(Boolean isSuc);
        void onFailure(String message);
    }

    interface ReStartSunshineCallback {
        void onSuccess(Boolean isSuc);
        void onFailure(String message);
    }

    interface SendPinCallback {
        void onSuccess(Boolean isSuc);
        void onFailure(String message);
    }
}
