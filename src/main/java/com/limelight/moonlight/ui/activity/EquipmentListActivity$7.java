/*
 * Listener for computer updates. Unless the activity has frozen updates, each update is posted to
 * the UI thread to refresh that computer, and a paired computer also gets an app-view shortcut.
 */
package com.limelight.moonlight.ui.activity;

import com.limelight.computers.ComputerManagerListener;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.PairingManager;

class EquipmentListActivity$7 implements ComputerManagerListener {

    /**
     * @param activity 设备列表界面
     */
    EquipmentListActivity$7(EquipmentListActivity activity) {
        this.activity = activity;
    }

    final EquipmentListActivity activity;

    /**
     * 通知计算机已更新
     *
     * @param details 计算机参数
     */
    public void notifyComputerUpdated(ComputerDetails details) {
        if (!activity.freezeUpdates) {
            activity.runOnUiThread(() -> this.activity.updateComputer(details));
            if (details.pairState == PairingManager.PairState.PAIRED) {
                // Unlike the refresh, the shortcut call runs on the notifying thread, not the UI
                // thread.
                activity.shortcutHelper.createAppViewShortcutForOnlineHost(details);

            }
        }
    }
}
