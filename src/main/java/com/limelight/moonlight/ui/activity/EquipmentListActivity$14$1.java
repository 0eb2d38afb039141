package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceService;
import com.limelight.nvstream.http.ComputerDetails;

/**
 * Callback for the renew (recharge) request sent from the renew dialog.
 */
class EquipmentListActivity$14$1 implements DeviceService.ReChargeOrderCallback {
    final EquipmentListActivity$14 this$1;
    final ComputerDetails val$computer;
    /**
     * A one-element array shared with the dialog's listeners. It is read when the result arrives,
     * so the logged quantity is the array's value at that moment.
     */
    final int[] val$quantity;

    EquipmentListActivity$14$1(EquipmentListActivity$14 this$1, ComputerDetails computerDetails, int[] iArr) {
        this.this$1 = this$1;
        this.val$computer = computerDetails;
        this.val$quantity = iArr;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceService.ReChargeOrderCallback
    public void onSuccess(final Boolean result) {
        this.this$1.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$14$1.this.lambda$onSuccess$0(result);
            }
        });
    }

    private void lambda$onSuccess$0(Boolean result) {
        // A false result is a business refusal. It gets a retry message instead of the server
        // error text used by onFailure.
        if (result.booleanValue()) {
            LimeLog.debug("[INFO] 续费成功: orderId=" + this.val$computer.orderInfo.getOrderId() + ", quantity=" + this.val$quantity[0]);
            Toast.makeText(this.this$1.this$0, "续费成功", 1).show();
            return;
        }
        LimeLog.debug("[SEVERE] 续费返回 result=false: orderId=" + this.val$computer.orderInfo.getOrderId());
        Toast.makeText(this.this$1.this$0, "系统繁忙，充值失败,请重试。", 1).show();
    }

    @Override // com.limelight.moonlight.service.Device.DeviceService.ReChargeOrderCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] 续费失败: orderId=" + this.val$computer.orderInfo.getOrderId() + ", errorMsg=" + errorMsg);
        this.this$1.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$14$1.this.lambda$onFailure$1(errorMsg);
            }
        });
    }

    private void lambda$onFailure$1(String errorMsg) {
        // The server's message is shown as-is.
        Toast.makeText(this.this$1.this$0, errorMsg, 1).show();
    }
}
