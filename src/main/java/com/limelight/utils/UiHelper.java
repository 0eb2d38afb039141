package com.limelight.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.limelight.nvstream.http.ComputerDetails;

public class UiHelper {
    /**
     * Where the streaming engine counts the decoder crashes that the user has not been told of
     * (the engine's stand-in has no decoder, so it counts none).
     */
    public static final String PREF_DECODER_CRASHES = "decoder_crash_count";

    /** Keeps a new root view's content clear of the system bars. */
    public static void notifyNewRootView(Activity activity) {
        activity.findViewById(android.R.id.content).setFitsSystemWindows(true);
    }

    /** Asks before an order is closed and its PC shut down. */
    public static void displayDeletePcConfirmationDialog(Activity activity, ComputerDetails computer,
                                                         Runnable onYes, Runnable onNo) {
        new AlertDialog.Builder(activity)
                .setTitle("结算关机")
                .setMessage("确定结算 " + computer.name + " 的订单并关机吗？")
                .setPositiveButton("确定", (d, w) -> onYes.run())
                .setNegativeButton("取消", (d, w) -> {
                    if (onNo != null) {
                        onNo.run();
                    }
                })
                .show();
    }

    /** Tells the user once when the last streams ended in decoder crashes. */
    public static void showDecoderCrashDialog(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int crashes = prefs.getInt(PREF_DECODER_CRASHES, 0);
        if (crashes == 0) {
            return;
        }
        prefs.edit().putInt(PREF_DECODER_CRASHES, 0).apply();
        new AlertDialog.Builder(activity)
                .setTitle("视频解码异常")
                .setMessage("最近的串流中视频解码器崩溃了 " + crashes + " 次，可在设置中降低分辨率或码率后重试。")
                .setPositiveButton("知道了", null)
                .show();
    }
}
