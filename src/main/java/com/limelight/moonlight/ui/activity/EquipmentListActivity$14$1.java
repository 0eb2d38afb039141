/*
 * Handles the reply to a renewal recharge request, showing results on the activity's UI thread. A
 * true result logs the order and quantity and shows a success toast. A false result logs and shows
 * a fixed retry toast. A failure logs and shows the service's error text.
 */
package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceService;
import com.limelight.nvstream.http.ComputerDetails;

class EquipmentListActivity$14$1 implements DeviceService.ReChargeOrderCallback {
    final EquipmentListActivity$14 parent;
    final ComputerDetails computer;
    /**
     * This one-element array is shared with the renewal dialog, and quantity[0] is read when the
     * result is shown, not when the request was sent.
     */
    final int[] quantity;

    EquipmentListActivity$14$1(EquipmentListActivity$14 parent, ComputerDetails computer, int[] quantity) {
        this.parent = parent;
        this.computer = computer;
        this.quantity = quantity;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceService.ReChargeOrderCallback
    public void onSuccess(final Boolean result) {
        this.parent.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$14$1.this.showResult(result);
            }
        });
    }

    private void showResult(Boolean result) {
        // Even the success path can carry false, so this Boolean decides which toast appears.
        if (result.booleanValue()) {
            LimeLog.debug("[INFO] 续费成功: orderId=" + this.computer.orderInfo.getOrderId() + ", quantity=" + this.quantity[0]);
            Toast.makeText(this.parent.activity, "续费成功", Toast.LENGTH_LONG).show();
            return;
        }
        LimeLog.debug("[SEVERE] 续费返回 result=false: orderId=" + this.computer.orderInfo.getOrderId());
        Toast.makeText(this.parent.activity, "系统繁忙，充值失败,请重试。", Toast.LENGTH_LONG).show();
    }

    @Override // com.limelight.moonlight.service.Device.DeviceService.ReChargeOrderCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] 续费失败: orderId=" + this.computer.orderInfo.getOrderId() + ", errorMsg=" + errorMsg);
        this.parent.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$14$1.this.showFailure(errorMsg);
            }
        });
    }

    private void showFailure(String errorMsg) {
        // The service's error text is shown unchanged as a long toast.
        Toast.makeText(this.parent.activity, errorMsg, Toast.LENGTH_LONG).show();
    }
}
