/*
 * Handles the reply to a countdown cancel request for one order. Both outcomes switch to the UI
 * thread before they touch activity state or views. On success the order id is removed from the
 * activity's active-id set and from its countdown cache, the toggle is set off, and the
 * remaining-time display and status bars are redrawn. On failure a dialog shows the error. The
 * view v is re-enabled on either path.
 */
package com.limelight.moonlight.ui.activity;

import android.view.View;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.model.entity.CountdownInfo;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.service.CountdownApiService;

class EquipmentListActivity$10 implements CountdownApiService.CountdownCallback {
    final EquipmentListActivity activity;
    final DeviceOrderInfo orderInfo;
    final View v;

    EquipmentListActivity$10(EquipmentListActivity activity, DeviceOrderInfo orderInfo, View v) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        this.v = v;
    }

    @Override // com.limelight.moonlight.service.CountdownApiService.CountdownCallback
    public void onSuccess(CountdownInfo countdownInfo) {
        LimeLog.debug("[Countdown] cancelCountdown 成功: orderId=" + this.orderInfo.getOrderId());
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$10.this.applyCancelled();
            }
        });
    }

    private void applyCancelled() {
        // The id leaves the set and the cache first, so the display and status-bar refreshes below
        // already see the order as cancelled.
        this.activity.activeCountdownOrderIds.remove(this.orderInfo.getOrderId());
        this.activity.removeCountdownFromCache(this.orderInfo.getOrderId());
        this.activity.applyCountdownToggleState(false, this.orderInfo);
        this.activity.updateCountdownRemainingDisplay(this.orderInfo, this.activity.cachedActiveCountdowns);
        this.activity.refreshCountdownStatusBars();
        this.v.setEnabled(true);
    }

    @Override // com.limelight.moonlight.service.CountdownApiService.CountdownCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] [Countdown] cancelCountdown 失败: orderId=" + this.orderInfo.getOrderId() + ", errorMsg=" + errorMsg);
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$10.this.showFailure(errorMsg);
            }
        });
    }

    private void showFailure(String errorMsg) {
        this.v.setEnabled(true);
        // A null errorMsg is passed as an empty string, so the dialog never shows the word null,
        // and the retry hint fills the second format slot.
        this.activity.showCountdownToggleFailureDialog(this.activity.getString(R.string.countdown_cancel_dialog_failed, new Object[]{errorMsg != null ? errorMsg : "", this.activity.getString(R.string.countdown_op_failed_retry)}));
    }
}
