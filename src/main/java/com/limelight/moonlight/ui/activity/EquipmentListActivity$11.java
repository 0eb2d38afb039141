/*
 * Handles the reply to a countdown activation request for one order. Both outcomes switch to the
 * UI thread before they touch activity state or views. On success the order id is added to the
 * activity's active-id set, the returned CountdownInfo is stored in the cache with the requested
 * length, the toggle is set on, and the display and status bars are redrawn. On failure a dialog
 * shows the error. The view v is re-enabled on either path.
 */
package com.limelight.moonlight.ui.activity;

import android.view.View;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.moonlight.model.entity.CountdownInfo;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.service.CountdownApiService;

class EquipmentListActivity$11 implements CountdownApiService.CountdownCallback {
    final EquipmentListActivity activity;
    final DeviceOrderInfo orderInfo;
    /**
     * This is the requested countdown length in minutes, used for the log lines and for the cache
     * duration.
     */
    final int finalMinutes;
    final View v;

    EquipmentListActivity$11(EquipmentListActivity activity, DeviceOrderInfo orderInfo, int finalMinutes, View v) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        this.finalMinutes = finalMinutes;
        this.v = v;
    }

    @Override // com.limelight.moonlight.service.CountdownApiService.CountdownCallback
    public void onSuccess(final CountdownInfo countdownInfo) {
        LimeLog.debug("[Countdown] activateCountdown 成功: orderId=" + this.orderInfo.getOrderId() + ", " + this.finalMinutes + "分钟");
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$11.this.applyActivated(countdownInfo);
            }
        });
    }

    private void applyActivated(CountdownInfo countdownInfo) {
        this.activity.activeCountdownOrderIds.add(this.orderInfo.getOrderId());
        // Minutes become seconds as a long, so 45 minutes gives 2700, and the long literal keeps
        // the product in long arithmetic. The cache is filled before the display is refreshed, so
        // the new countdown appears in the same pass.
        this.activity.upsertCountdownCache(this.orderInfo.getOrderId(), countdownInfo, this.finalMinutes * 60L);
        this.activity.applyCountdownToggleState(true, this.orderInfo);
        this.activity.updateCountdownRemainingDisplay(this.orderInfo, this.activity.cachedActiveCountdowns);
        this.activity.refreshCountdownStatusBars();
        this.v.setEnabled(true);
    }

    @Override // com.limelight.moonlight.service.CountdownApiService.CountdownCallback
    public void onFailure(final String errorMsg) {
        LimeLog.debug("[SEVERE] [Countdown] activateCountdown 失败: orderId=" + this.orderInfo.getOrderId() + ", " + this.finalMinutes + "分钟, errorMsg=" + errorMsg);
        this.activity.runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                EquipmentListActivity$11.this.showFailure(errorMsg);
            }
        });
    }

    private void showFailure(String errorMsg) {
        this.v.setEnabled(true);
        // A null errorMsg is turned into an empty string here too, this time inside the activation
        // failure message.
        this.activity.showCountdownToggleFailureDialog(this.activity.getString(R.string.countdown_activate_dialog_failed, new Object[]{errorMsg != null ? errorMsg : "", this.activity.getString(R.string.countdown_op_failed_retry)}));
    }
}
