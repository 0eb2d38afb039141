/*
 * Service connection for the computer manager. On connect it hands the binder to a new background
 * thread that waits for readiness, so the callback returns at once. On disconnect it clears the
 * activity's binder.
 */
package com.limelight.moonlight.ui.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.limelight.computers.ComputerManagerService;

/**
 * 服务绑定
 */
class EquipmentListActivity$3 implements ServiceConnection{

    final EquipmentListActivity activity;

    /**
     * @param activity EquipmentListActivity
     */
    EquipmentListActivity$3(EquipmentListActivity activity) {
        this.activity = activity;
    }

    public void onServiceConnected(ComponentName className, IBinder binder) {
        ComputerManagerService.ComputerManagerBinder localBinder = (ComputerManagerService.ComputerManagerBinder)binder;
        (new EquipmentListActivity$3$1(this,localBinder)).start();

    }

    public void onServiceDisconnected(ComponentName className) {
        activity.managerBinder = null;

    }
}
