/*
 * Handles the reply to a forceReStartSunshine request for one computer. A true result logs the
 * order id and shows a success toast on the UI thread. A false result shows nothing. A failure is
 * only logged, with no message to the user.
 */
package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.limelight.nvstream.http.ComputerDetails;

class EquipmentListActivity$16 implements DeviceServiceInterface.ReStartSunshineCallback {
    final EquipmentListActivity activity;
    final ComputerDetails computer;

    EquipmentListActivity$16(EquipmentListActivity activity, ComputerDetails computer) {
        this.activity = activity;
        this.computer = computer;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.ReStartSunshineCallback
    public void onSuccess(final Boolean result) {
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$16.this.showResult(result);
            }
        });
    }

    private void showResult(Boolean result) {
        // Only a true result gives the user feedback, and false ends without any message.
        if (result.booleanValue()) {
            LimeLog.debug("[INFO] forceReStartSunshine 成功: orderId=" + this.computer.orderInfo.getOrderId());
            Toast.makeText(this.activity, "重启成功", Toast.LENGTH_LONG).show();
        }
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.ReStartSunshineCallback
    public void onFailure(String errorMsg) {
        // This path only logs on the calling thread and touches no views, so it needs no switch to
        // the UI thread.
        LimeLog.debug("[SEVERE] forceReStartSunshine 失败: orderId=" + this.computer.orderInfo.getOrderId() + ", errorMsg=" + errorMsg);
    }
}
