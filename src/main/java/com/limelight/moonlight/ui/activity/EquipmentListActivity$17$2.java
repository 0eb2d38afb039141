/*
 * Runnable that reports a pairing result and then picks the next step. A non-null message is
 * logged with an INFO or WARNING tag and shown as a long toast. After that, success loads the app
 * list for the computer and failure restarts computer updates.
 */
package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;

class EquipmentListActivity$17$2 implements Runnable {
    final EquipmentListActivity$17 parent;
    final String toastMessage;
    final boolean toastSuccess;

    EquipmentListActivity$17$2(EquipmentListActivity$17 parent, String toastMessage, boolean toastSuccess) {
        this.parent = parent;
        this.toastMessage = toastMessage;
        this.toastSuccess = toastSuccess;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.toastMessage != null) {
            LimeLog.debug("[" + (this.toastSuccess ? "INFO" : "WARNING") + "] doPair 结果: orderId=" + this.parent.computer.orderInfo.getOrderId() + ", success=" + this.toastSuccess + ", message=" + this.toastMessage);
            Toast.makeText(this.parent.activity, this.toastMessage, Toast.LENGTH_LONG).show();
        }
        // This branch runs even when toastMessage is null, so a result with no message still moves
        // on to the next step.
        if (this.toastSuccess) {
            this.parent.activity.doAppList(this.parent.computer);
        } else {
            this.parent.activity.startComputerUpdates();
        }
    }
}
