package com.limelight.utils;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Message dialogs that may be asked for from any thread, and closed together. */
public class Dialog {
    private static final List<AlertDialog> open = new ArrayList<>();

    public static void closeDialogs() {
        synchronized (open) {
            for (AlertDialog d : open) {
                d.dismiss();
            }
            open.clear();
        }
    }

    /** With endAfterDismiss, the activity closes when the dialog does. */
    public static void displayDialog(Activity activity, String title, String message, boolean endAfterDismiss) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (d, which) -> {
                        d.dismiss();
                        if (endAfterDismiss) {
                            activity.finish();
                        }
                    })
                    .create();
            dialog.setOnDismissListener(d -> {
                synchronized (open) {
                    open.remove(d);
                }
            });
            synchronized (open) {
                open.add(dialog);
            }
            dialog.show();
        });
    }
}
