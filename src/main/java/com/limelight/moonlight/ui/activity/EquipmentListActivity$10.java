package com.limelight.moonlight.ui.activity;

import android.view.View;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.model.entity.CountdownInfo;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.service.CountdownApiService;

/**
 * Callback for cancelling an order's countdown. Both outcomes re-enable the view that triggered
 * the request, so the toggle never stays disabled.
 */
class EquipmentListActivity$10 implements CountdownApiService.CountdownCallback {
    final EquipmentListActivity this$0;
    final DeviceOrderInfo val$orderInfo;
    final View val$v;

    EquipmentListActivity$10(EquipmentListActivity equipmentListActivity, DeviceOrderInfo deviceOrderInfo, View v) {
        this.this$0 = equipmentListActivity;
        this.val$orderInfo = deviceOrderInfo;
        this.val$v = v;
    }

    @Override // com.limelight.moonlight.service.CountdownApiService.CountdownCallback
    public void onSuccess(CountdownInfo countdownInfo) {
        LimeLog.debug("[Countdown] cancelCountdown 成功: orderId=" + this.val$orderInfo.getOrderId());
        // The callback can arrive off the UI thread, and the cache and view changes below must run
        // on it.
        this.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$10.this.lambda$onSuccess$0();
            }
        });
    }

    /**
     * The order id and cache entry are dropped before the toggle and remaining-time display are
     * redrawn, so the redraw reads the updated cache.
     */
    private void lambda$onSuccess$0() {
        this.this$0.activeCountdownOrderIds.remove(this.val$orderInfo.getOrderId());
        this.this$0.removeCountdownFromCache(this.val$orderInfo.getOrderId());
        this.this$0.applyCountdownToggleState(false, this.val$orderInfo);
        this.this$0.updateCountdownRemainingDisplay(this.val$orderInfo, this.this$0.cachedActiveCountdowns);
        this.this$0.refreshCountdownStatusBars();
        // The view is re-enabled only after all state is consistent, which blocks a second toggle
        // mid-update.
        this.val$v.setEnabled(true);
    }

    @Override // com.limelight.moonlight.service.CountdownApiService.CountdownCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] [Countdown] cancelCountdown 失败: orderId=" + this.val$orderInfo.getOrderId() + ", errorMsg=" + errorMsg);
        this.this$0.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$10.this.lambda$onFailure$1(errorMsg);
            }
        });
    }

    private void lambda$onFailure$1(String errorMsg) {
        this.val$v.setEnabled(true);
        EquipmentListActivity equipmentListActivity = this.this$0;
        // A null error message is formatted as an empty string so the dialog never shows "null".
        equipmentListActivity.showCountdownToggleFailureDialog(equipmentListActivity.getString(R.string.countdown_cancel_dialog_failed, new Object[]{errorMsg != null ? errorMsg : "", equipmentListActivity.getString(R.string.countdown_op_failed_retry)}));
    }
}
