/*
 * Handles the reply to a sendPin request for one computer. UI work is posted to the main looper
 * through a new Handler instead of runOnUiThread. A true result does nothing here. A false result
 * logs a warning and shows a short retry toast. A failure logs, dismisses the spinner dialog and
 * shows the same toast.
 */
package com.limelight.moonlight.ui.activity;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.utils.SpinnerDialog;

class EquipmentListActivity$17$1 implements DeviceServiceInterface.SendPinCallback {
    final EquipmentListActivity$17 parent;
    final ComputerDetails computer;
    /**
     * This spinner is shown while the PIN is being sent, and only the failure path dismisses it in
     * this class.
     */
    final SpinnerDialog dialog;

    EquipmentListActivity$17$1(EquipmentListActivity$17 parent, ComputerDetails computer, SpinnerDialog dialog) {
        this.parent = parent;
        this.computer = computer;
        this.dialog = dialog;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.SendPinCallback
    public void onSuccess(final Boolean result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$17$1.this.showResult(result);
            }
        });
    }

    private void showResult(Boolean result) {
        // A false result is reported as a failed connection but, unlike onFailure, leaves the
        // spinner open.
        if (!result.booleanValue()) {
            LimeLog.debug("[WARNING] sendPin 业务失败: orderId=" + this.computer.orderInfo.getOrderId() + ", result=false");
            Toast.makeText(this.parent.activity, "连接失败，请重试一下！！！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.SendPinCallback
    public void onFailure(final String errorMsg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$17$1.this.showFailure(errorMsg);
            }
        });
    }

    private void showFailure(String errorMsg) {
        // The log runs on the main thread here, inside the posted runnable, not on the thread that
        // called onFailure.
        LimeLog.debug("[SEVERE] sendPin 网络/业务异常: orderId=" + this.computer.orderInfo.getOrderId() + ", errorMsg=" + errorMsg);
        this.dialog.dismiss();
        Toast.makeText(this.parent.activity, "连接失败，请重试一下！！！", Toast.LENGTH_SHORT).show();
    }
}
