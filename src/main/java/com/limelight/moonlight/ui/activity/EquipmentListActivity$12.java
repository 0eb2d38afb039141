package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.limelight.nvstream.http.ComputerDetails;

/**
 * Callback for closing the order when a computer is deleted. The computer is removed from the list
 * only after the server accepts the close.
 */
class EquipmentListActivity$12 implements DeviceServiceInterface.CloseOrderCallback {
    final EquipmentListActivity this$0;
    final ComputerDetails val$computer;
    final Long val$closeOrderId;

    EquipmentListActivity$12(EquipmentListActivity equipmentListActivity, ComputerDetails computerDetails, Long l) {
        this.this$0 = equipmentListActivity;
        this.val$computer = computerDetails;
        this.val$closeOrderId = l;
    }

    /**
     * The Boolean result is not inspected. Any success callback removes the computer, including a
     * false result.
     */
    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.CloseOrderCallback
    public void onSuccess(Boolean result) {
        this.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$12.this.lambda$onSuccess$0();
            }
        });
    }

    private void lambda$onSuccess$0() {
        EquipmentListActivity equipmentListActivity = this.this$0;
        equipmentListActivity.removeComputer(this.val$computer);
    }

    /**
     * On failure the computer stays in the list, and the user only sees a generic message.
     */
    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.CloseOrderCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] closeOrder(deleteComputer) 失败: orderId=" + String.valueOf(this.val$closeOrderId) + ", errorMsg=" + errorMsg);
        this.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$12.this.lambda$onFailure$1();
            }
        });
    }

    private void lambda$onFailure$1() {
        // A length of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, "系统繁忙，下机失败。", 1).show();
    }
}
