package com.limelight.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/** A progress dialog; it may be dismissed from any thread. */
public class SpinnerDialog {
    private final Activity activity;
    private final ProgressDialog progress;

    private SpinnerDialog(Activity activity, String title, String message, boolean finish) {
        this.activity = activity;
        progress = new ProgressDialog(activity);
        progress.setTitle(title);
        progress.setMessage(message);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        if (finish) {
            progress.setOnDismissListener(d -> activity.finish());
        }
    }

    /** Shows it at once; with finish, the activity closes when it is dismissed. */
    public static SpinnerDialog displayDialog(Activity activity, String title, String message, boolean finish) {
        SpinnerDialog dialog = new SpinnerDialog(activity, title, message, finish);
        dialog.progress.show();
        return dialog;
    }

    public void dismiss() {
        activity.runOnUiThread(() -> {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        });
    }
}
