package com.limelight.moonlight.ui.activity;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.utils.SpinnerDialog;

/**
 * Callback for sending the pairing PIN. It posts to the main looper through a Handler instead of
 * going through the activity.
 */
class EquipmentListActivity$17$1 implements DeviceServiceInterface.SendPinCallback {
    final EquipmentListActivity$17 this$1;
    final ComputerDetails val$computer;
    final SpinnerDialog val$dialog;

    EquipmentListActivity$17$1(EquipmentListActivity$17 this$1, ComputerDetails computerDetails, SpinnerDialog spinnerDialog) {
        this.this$1 = this$1;
        this.val$computer = computerDetails;
        this.val$dialog = spinnerDialog;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.SendPinCallback
    public void onSuccess(final Boolean result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$17$1.this.lambda$onSuccess$0(result);
            }
        });
    }

    /**
     * A true result does nothing here. A false result shows a toast but leaves the spinner dialog
     * open.
     */
    private void lambda$onSuccess$0(Boolean result) {
        if (!result.booleanValue()) {
            LimeLog.debug("[WARNING] sendPin 业务失败: orderId=" + this.val$computer.orderInfo.getOrderId() + ", result=false");
            Toast.makeText(this.this$1.activity, "连接失败，请重试一下！！！", 0).show();
        }
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.SendPinCallback
    public void onFailure(final String errorMsg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$17$1.this.lambda$onFailure$1(errorMsg);
            }
        });
    }

    /**
     * Only the failure path dismisses the spinner dialog before telling the user.
     */
    private void lambda$onFailure$1(String errorMsg) {
        LimeLog.debug("[SEVERE] sendPin 网络/业务异常: orderId=" + this.val$computer.orderInfo.getOrderId() + ", errorMsg=" + errorMsg);
        this.val$dialog.dismiss();
        Toast.makeText(this.this$1.activity, "连接失败，请重试一下！！！", 0).show();
    }
}
