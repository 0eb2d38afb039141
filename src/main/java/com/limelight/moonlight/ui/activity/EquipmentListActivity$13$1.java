/*
 * Handles the reply to a close-order request started by EquipmentListActivity$13, reading the
 * activity, computer and order id through that parent. On success it removes the computer, logs
 * the order id and shows a success toast. On failure it logs and shows the service's own error
 * text. Both paths do their UI work on the activity's UI thread.
 */
package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;

class EquipmentListActivity$13$1 implements DeviceServiceInterface.CloseOrderCallback {
    final EquipmentListActivity$13 parent;

    EquipmentListActivity$13$1(EquipmentListActivity$13 parent) {
        this.parent = parent;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.CloseOrderCallback
    public void onSuccess(Boolean result) {
        this.parent.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$13$1.this.onClosed();
            }
        });
    }

    private void onClosed() {
        this.parent.activity.removeComputer(this.parent.computer);
        LimeLog.debug("[INFO] 下机成功: orderId=" + this.parent.closeOrderId);
        Toast.makeText(this.parent.activity, "下机成功", Toast.LENGTH_LONG).show();
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.CloseOrderCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] 下机失败: orderId=" + String.valueOf(this.parent.closeOrderId) + ", errorMsg=" + errorMsg);
        this.parent.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$13$1.this.showFailure(errorMsg);
            }
        });
    }

    private void showFailure(String errorMsg) {
        // errorMsg is shown exactly as the service gave it, with no fixed fallback text on this
        // path.
        Toast.makeText(this.parent.activity, errorMsg, Toast.LENGTH_LONG).show();
    }
}
