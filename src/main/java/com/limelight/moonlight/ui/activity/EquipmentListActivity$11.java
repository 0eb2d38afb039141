package com.limelight.moonlight.ui.activity;

import android.view.View;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.model.entity.CountdownInfo;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.service.CountdownApiService;

/**
 * Callback for activating an order's countdown. It mirrors the cancel callback: it records the
 * order, then redraws, and both outcomes re-enable the triggering view.
 */
class EquipmentListActivity$11 implements CountdownApiService.CountdownCallback {
    final EquipmentListActivity this$0;
    final DeviceOrderInfo val$orderInfo;
    final int val$finalMinutes;
    final View val$v;

    EquipmentListActivity$11(EquipmentListActivity equipmentListActivity, DeviceOrderInfo deviceOrderInfo, int i, View v) {
        this.this$0 = equipmentListActivity;
        this.val$orderInfo = deviceOrderInfo;
        this.val$finalMinutes = i;
        this.val$v = v;
    }

    @Override // com.limelight.moonlight.service.CountdownApiService.CountdownCallback
    public void onSuccess(final CountdownInfo countdownInfo) {
        LimeLog.debug("[Countdown] activateCountdown 成功: orderId=" + this.val$orderInfo.getOrderId() + ", " + this.val$finalMinutes + "分钟");
        this.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$11.this.lambda$onSuccess$0(countdownInfo);
            }
        });
    }

    private void lambda$onSuccess$0(CountdownInfo countdownInfo) {
        // The order id and cache are updated before the toggle and display are refreshed, because
        // both read from them.
        this.this$0.activeCountdownOrderIds.add(this.val$orderInfo.getOrderId());
        // The cache takes the duration in seconds: 30 minutes becomes 1800L. The long
        // multiplication keeps large minute counts from overflowing int.
        this.this$0.upsertCountdownCache(this.val$orderInfo.getOrderId(), countdownInfo, this.val$finalMinutes * 60L);
        this.this$0.applyCountdownToggleState(true, this.val$orderInfo);
        this.this$0.updateCountdownRemainingDisplay(this.val$orderInfo, this.this$0.cachedActiveCountdowns);
        this.this$0.refreshCountdownStatusBars();
        this.val$v.setEnabled(true);
    }

    @Override // com.limelight.moonlight.service.CountdownApiService.CountdownCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] [Countdown] activateCountdown 失败: orderId=" + this.val$orderInfo.getOrderId() + ", " + this.val$finalMinutes + "分钟, errorMsg=" + errorMsg);
        this.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$11.this.lambda$onFailure$1(errorMsg);
            }
        });
    }

    private void lambda$onFailure$1(String errorMsg) {
        // The view is re-enabled before the dialog appears, so the user can retry right after
        // closing it.
        this.val$v.setEnabled(true);
        EquipmentListActivity equipmentListActivity = this.this$0;
        // A null error message becomes an empty string in the formatted text.
        equipmentListActivity.showCountdownToggleFailureDialog(equipmentListActivity.getString(R.string.countdown_activate_dialog_failed, new Object[]{errorMsg != null ? errorMsg : "", equipmentListActivity.getString(R.string.countdown_op_failed_retry)}));
    }
}
