package com.limelight;

import android.util.Log;

public class LimeLog {
    private static final String TAG = "com.limelight";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }
}
