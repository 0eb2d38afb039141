/*
 * Posted from the renderer's surface callback. It queues initAfterGlReady on the main looper, so
 * setup continues on the main thread after the GL preferences are written.
 */
package com.limelight.moonlight.ui.activity;

import android.os.Handler;
import android.os.Looper;

class EquipmentListActivity$4$1 implements Runnable {
    final EquipmentListActivity$4 parent;

    EquipmentListActivity$4$1(EquipmentListActivity$4 parent) {
        this.parent = parent;
    }

    public void run() {
        // GL 偏好已在 onSurfaceCreated 中写入，这里只在主线程继续初始化
        (new Handler(Looper.getMainLooper())).post(() -> parent.activity.initAfterGlReady());

    }
}
