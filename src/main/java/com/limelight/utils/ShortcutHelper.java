package com.limelight.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.limelight.moonlight.ui.activity.EquipmentListActivity;
import com.limelight.nvstream.http.ComputerDetails;

import java.util.Collections;

/** Launcher shortcuts to the hosts, keyed by their uuid. */
public class ShortcutHelper {
    private final Activity activity;
    private final ShortcutManager shortcutManager;

    public ShortcutHelper(Activity activity) {
        this.activity = activity;
        shortcutManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                ? activity.getSystemService(ShortcutManager.class) : null;
    }

    public void createAppViewShortcutForOnlineHost(ComputerDetails computer) {
        if (shortcutManager == null || computer.uuid == null) {
            return;
        }
        Intent intent = new Intent(activity, EquipmentListActivity.class).setAction(Intent.ACTION_VIEW);
        ShortcutInfo info = new ShortcutInfo.Builder(activity, computer.uuid)
                .setShortLabel(computer.name)
                .setIntent(intent)
                .build();
        shortcutManager.addDynamicShortcuts(Collections.singletonList(info));
    }

    public void disableComputerShortcut(ComputerDetails computer, String reason) {
        if (shortcutManager == null || computer.uuid == null) {
            return;
        }
        shortcutManager.removeDynamicShortcuts(Collections.singletonList(computer.uuid));
        shortcutManager.disableShortcuts(Collections.singletonList(computer.uuid), reason);
    }
}
