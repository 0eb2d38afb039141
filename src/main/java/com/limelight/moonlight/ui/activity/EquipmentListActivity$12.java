/*
 * Handles the reply to closing an order as part of deleting a computer. Any success call, whatever
 * its Boolean value, removes the computer from the activity on the UI thread. A failure logs the
 * order id and error, then shows a fixed long toast on the UI thread.
 */
package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.limelight.nvstream.http.ComputerDetails;

class EquipmentListActivity$12 implements DeviceServiceInterface.CloseOrderCallback {
    final EquipmentListActivity activity;
    final ComputerDetails computer;
    /**
     * This id is kept only for the failure log line.
     */
    final Long closeOrderId;

    EquipmentListActivity$12(EquipmentListActivity activity, ComputerDetails computer, Long closeOrderId) {
        this.activity = activity;
        this.computer = computer;
        this.closeOrderId = closeOrderId;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.CloseOrderCallback
    public void onSuccess(Boolean result) {
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$12.this.onClosed();
            }
        });
    }

    private void onClosed() {
        this.activity.removeComputer(this.computer);
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.CloseOrderCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] closeOrder(deleteComputer) 失败: orderId=" + String.valueOf(this.closeOrderId) + ", errorMsg=" + errorMsg);
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$12.this.showFailure();
            }
        });
    }

    private void showFailure() {
        // The service's errorMsg is logged but not shown, so the user sees only this fixed text.
        Toast.makeText(this.activity, "系统繁忙，下机失败。", Toast.LENGTH_LONG).show();
    }
}
