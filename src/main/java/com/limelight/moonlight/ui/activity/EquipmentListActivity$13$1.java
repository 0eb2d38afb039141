package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.moonlight.service.Device.DeviceServiceInterface;

/**
 * Callback for an explicit close-order request. Unlike the delete path, it confirms success and
 * shows the server's error text on failure.
 */
class EquipmentListActivity$13$1 implements DeviceServiceInterface.CloseOrderCallback {
    final EquipmentListActivity$13 this$1;

    EquipmentListActivity$13$1(EquipmentListActivity$13 this$1) {
        this.this$1 = this$1;
    }

    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.CloseOrderCallback
    public void onSuccess(Boolean result) {
        this.this$1.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$13$1.this.lambda$onSuccess$0();
            }
        });
    }

    /**
     * The computer is removed before the success toast, so the list is already updated when the
     * message appears.
     */
    private void lambda$onSuccess$0() {
        this.this$1.this$0.removeComputer(this.this$1.val$computer);
        LimeLog.debug("[INFO] 下机成功: orderId=" + this.this$1.val$closeOrderId);
        Toast.makeText(this.this$1.this$0, "下机成功", 1).show();
    }

    /**
     * The Boolean result is not inspected here either. Only onFailure leaves the computer in
     * place.
     */
    @Override // com.limelight.moonlight.service.Device.DeviceServiceInterface.CloseOrderCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] 下机失败: orderId=" + String.valueOf(this.this$1.val$closeOrderId) + ", errorMsg=" + errorMsg);
        this.this$1.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$13$1.this.lambda$onFailure$1(errorMsg);
            }
        });
    }

    private void lambda$onFailure$1(String errorMsg) {
        // The server's message is shown as-is.
        Toast.makeText(this.this$1.this$0, errorMsg, 1).show();
    }
}
