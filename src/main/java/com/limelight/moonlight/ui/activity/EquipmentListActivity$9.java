/*
 * Touch listener that snaps the horizontal card list to the nearest card after a gesture. It
 * records the start x and time on down. On up or cancel it snaps at once or after a short delay.
 */
package com.limelight.moonlight.ui.activity;

import android.view.MotionEvent;
import android.view.View;

class EquipmentListActivity$9 implements View.OnTouchListener {
    private long startTime;
    private int initialX;
    final EquipmentListActivity activity;

    EquipmentListActivity$9(EquipmentListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.hsv_card_equipment_list == null) {
            return false;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            initialX = (int) event.getX();
            startTime = System.currentTimeMillis();
            activity.hsv_card_equipment_list.smoothScrollTo(activity.hsv_card_equipment_list.getScrollX(), 0);
            return false;
        }

        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return false;
        }

        long duration = System.currentTimeMillis() - startTime;
        float distance = Math.abs(event.getX() - initialX);
        // Example: a 150 ms touch, or one that moved 8 px, snaps now. A 300 ms drag of 40 px snaps
        // 100 ms later.
        if (duration < 200 || distance < 10) {
            activity.snapEquipmentToNearestCard();
        } else {
            activity.hsv_card_equipment_list.postDelayed(() -> {
                activity.snapEquipmentToNearestCard();
            }, 100);
        }
        // Always returns false, so the scroll view still receives and handles the event itself.
        return false;
    }
}
