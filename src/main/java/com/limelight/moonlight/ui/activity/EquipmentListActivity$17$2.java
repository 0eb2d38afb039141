package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;

/**
 * Runs after a pairing attempt. A null message skips the log and toast, but the follow-up step
 * still runs.
 */
class EquipmentListActivity$17$2 implements Runnable {
    final EquipmentListActivity$17 this$1;
    final String val$toastMessage;
    final boolean val$toastSuccess;

    EquipmentListActivity$17$2(EquipmentListActivity$17 this$1, String str, boolean z) {
        this.this$1 = this$1;
        this.val$toastMessage = str;
        this.val$toastSuccess = z;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.val$toastMessage != null) {
            LimeLog.debug("[" + (this.val$toastSuccess ? "INFO" : "WARNING") + "] doPair 结果: orderId=" + this.this$1.computer.orderInfo.getOrderId() + ", success=" + this.val$toastSuccess + ", message=" + this.val$toastMessage);
            Toast.makeText(this.this$1.activity, this.val$toastMessage, 1).show();
        }
        // Success moves on to loading the app list. Failure resumes computer polling so the list
        // keeps refreshing.
        if (this.val$toastSuccess) {
            this.this$1.activity.doAppList(this.this$1.computer);
        } else {
            this.this$1.activity.startComputerUpdates();
        }
    }
}
