/*
 * Callback for the user balance request. On success it shows the balance in the gold-coin text
 * view; on failure it logs the error and shows a placeholder. Both paths update the view on the UI
 * thread and skip it if the view is absent.
 */
package com.limelight.moonlight.ui.activity;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.model.entity.User;
import com.limelight.moonlight.service.UserService;

class EquipmentListActivity$6 implements UserService.RegisterCallback {
    final EquipmentListActivity activity;

    EquipmentListActivity$6(EquipmentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(User user) {
        activity.runOnUiThread(() -> {
            // A null user or null balance leaves the previous text unchanged.
            if (activity.tv_my_gold_coins != null && user != null && user.getBalance() != null) {
                activity.tv_my_gold_coins.setText(String.valueOf(user.getBalance()));
            }
        });
    }

    @Override
    public void onFailure(String errorMsg) {
        LimeLog.debug("[WARNING] EquipmentList refreshUserBalance 失败: " + errorMsg);
        activity.runOnUiThread(() -> {
            if (activity.tv_my_gold_coins != null) {
                activity.tv_my_gold_coins.setText(R.string.equipment_info_placeholder);
            }
        });
    }
}
