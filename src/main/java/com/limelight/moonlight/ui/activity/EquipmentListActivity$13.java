/*
 * Runnable that starts closing the order for one computer. When the activity's managerBinder is
 * null, it logs a warning and shows an error toast without contacting the service. Otherwise it
 * calls deviceService.closeOrder with a callback that reads this runnable's fields.
 */
package com.limelight.moonlight.ui.activity;

import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.nvstream.http.ComputerDetails;

class EquipmentListActivity$13 implements Runnable {
    final EquipmentListActivity activity;
    final Long closeOrderId;
    final ComputerDetails computer;

    EquipmentListActivity$13(EquipmentListActivity activity, Long closeOrderId, ComputerDetails computer) {
        this.activity = activity;
        this.closeOrderId = closeOrderId;
        this.computer = computer;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (this.activity.managerBinder == null) {
            LimeLog.debug("[WARNING] closeOrder: managerBinder=null");
            this.activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    // The toast is posted to the UI thread, so this branch works whatever thread
                    // runs run().
                    Toast.makeText(EquipmentListActivity$13.this.activity, EquipmentListActivity$13.this.activity.getResources().getString(R.string.error_manager_not_running), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            this.activity.deviceService.closeOrder(this.closeOrderId, new EquipmentListActivity$13$1(this));
        }
    }
}
