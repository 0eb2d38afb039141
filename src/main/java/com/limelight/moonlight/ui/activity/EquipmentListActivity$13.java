package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.nvstream.http.ComputerDetails;

/**
 * Closes an order. The binder is checked when run() executes, not when the task is built, so a
 * binder lost in the meantime is caught.
 */
class EquipmentListActivity$13 implements Runnable {
    final EquipmentListActivity this$0;
    final Long val$closeOrderId;
    final ComputerDetails val$computer;

    EquipmentListActivity$13(EquipmentListActivity equipmentListActivity, Long l, ComputerDetails computerDetails) {
        this.this$0 = equipmentListActivity;
        this.val$closeOrderId = l;
        this.val$computer = computerDetails;
    }

    @Override // java.lang.Runnable
    public void run() {
        // With no binder, no close request is sent. Only a toast explains why, and the computer
        // stays listed.
        if (this.this$0.managerBinder == null) {
            LimeLog.debug("[WARNING] closeOrder: managerBinder=null");
            this.this$0.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    Toast.makeText(EquipmentListActivity$13.this.this$0, EquipmentListActivity$13.this.this$0.getResources().getString(R.string.error_manager_not_running), 1).show();
                }
            });
        } else {
            // The callback does its own hop to the UI thread, so this call may run on any thread.
            this.this$0.deviceService.closeOrder(this.val$closeOrderId, new EquipmentListActivity$13$1(this));
        }
    }
}
