package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.limelight.nvstream.http.ComputerDetails;

/**
 * Callback for a Sunshine restart. Only a true result is shown to the user.
 */
class EquipmentListActivity$15 implements DeviceServiceInterface.ReStartSunshineCallback {
    final EquipmentListActivity this$0;
    final ComputerDetails val$computer;

    EquipmentListActivity$15(EquipmentListActivity equipmentListActivity, ComputerDetails computerDetails) {
        this.this$0 = equipmentListActivity;
        this.val$computer = computerDetails;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.ReStartSunshineCallback
    public void onSuccess(final Boolean result) {
        this.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$15.this.lambda$onSuccess$0(result);
            }
        });
    }

    private void lambda$onSuccess$0(Boolean result) {
        // A false result produces no log and no toast.
        if (result.booleanValue()) {
            LimeLog.debug("[INFO] reStartSunshine 成功: orderId=" + this.val$computer.orderInfo.getOrderId());
            Toast.makeText(this.this$0, "重启成功", 1).show();
        }
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.ReStartSunshineCallback
    public void onFailure(String errorMsg) {
        LimeLog.debug("[SEVERE] reStartSunshine 失败: orderId=" + this.val$computer.orderInfo.getOrderId() + ", errorMsg=" + errorMsg);
    }
}
