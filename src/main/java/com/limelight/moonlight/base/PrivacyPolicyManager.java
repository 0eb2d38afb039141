/*
 * Stores the accepted version as an int in private preferences and compares it with
 * LATEST_VERSION.
 */
package com.limelight.moonlight.base;

import android.content.Context;

/**
 * Remembers which version of the privacy policy the user accepted.
 */
public class PrivacyPolicyManager {
    private static final String PREFS = "privacy_policy";
    private static final String KEY_VERSION = "accepted_version";
    /**
     * Raising this to 2 makes hasAcceptedLatest false for a stored 1 until markAccepted runs
     * again. A user who never accepted reads as 0.
     */
    private static final int LATEST_VERSION = 1;

    public static boolean hasAcceptedLatest(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_VERSION, 0) >= LATEST_VERSION;
    }

    public static void markAccepted(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_VERSION, LATEST_VERSION).apply();
    }
}
