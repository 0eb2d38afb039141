/*
 * Handles the result of fetching the active countdowns. On success, on the UI thread, it prunes
 * expired optimistic entries, merges the fetched list with the local optimistic ones, and rebuilds
 * the set of active order ids. It then caches the merged list with the current elapsed-realtime
 * time as the tick base and refreshes the countdown controls for the selected card. Failure is
 * only logged and leaves the previous cache in place.
 */
package com.limelight.moonlight.ui.activity;

import android.os.SystemClock;

import com.limelight.LimeLog;
import com.limelight.moonlight.model.entity.CountdownInfo;
import com.limelight.moonlight.model.entity.DeviceOrderInfo;
import com.limelight.moonlight.service.CountdownApiService;
import com.limelight.nvstream.http.ComputerDetails;

import java.util.Collections;
import java.util.List;

class EquipmentListActivity$21 implements CountdownApiService.CountdownListCallback {
    final EquipmentListActivity activity;

    EquipmentListActivity$21(EquipmentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(List<CountdownInfo> countdownInfoList) {
        activity.runOnUiThread(() -> {
            activity.pruneExpiredOptimisticCountdowns();
            // 合并本地乐观倒计时条目
            List<CountdownInfo> merged = activity.mergeOptimisticCountdowns(countdownInfoList);
            // The set is rebuilt from scratch, so an order missing from the merged list is no
            // longer active. An order confirmed by the list also loses its optimistic expiry
            // entry.
            activity.activeCountdownOrderIds.clear();
            if (merged != null) {
                for (CountdownInfo info : merged) {
                    if (info != null && info.getOrderId() != null) {
                        activity.activeCountdownOrderIds.add(info.getOrderId());
                        activity.optimisticCountdownExpiryMs.remove(info.getOrderId());
                    }
                }
            }
            // A null merge result is cached as an empty list, never as null.
            activity.cachedActiveCountdowns = merged != null ? merged : Collections.emptyList();
            // elapsedRealtime is unaffected by wall-clock changes, which makes it a steady base
            // for counting down.
            activity.countdownLastTickRealtimeMs = SystemClock.elapsedRealtime();
            if (activity.equipmentCardAdapter != null) {
                ComputerDetails computerDetails = activity.equipmentCardAdapter.getSelectedComputerDetails();
                if (computerDetails != null) {
                    DeviceOrderInfo orderInfo = computerDetails.orderInfo;
                    if (orderInfo != null) {
                        activity.updateCountdownToggle(orderInfo);
                        activity.updateCountdownRemainingDisplay(computerDetails.orderInfo, activity.cachedActiveCountdowns);
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(String errorMsg) {
        LimeLog.debug("[WARNING] refreshCountdownStatusBars 拉取失败: " + errorMsg);
    }
}
