package com.limelight.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The settings of res/xml/preferences.xml that the screens read and write. */
public class PreferenceConfiguration {
    static final String COUNTDOWN_ENABLED_PREF = "checkbox_countdown_enabled";
    static final String COUNTDOWN_MINUTES_PREF = "list_countdown_minutes";
    static final String FEATURE_CONFIGURATION_PREF = "feature_configuration";
    static final String DEFAULT_COUNTDOWN_MINUTES = "30";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** How long a hang-up countdown runs before the PC is released. */
    public static int getConfiguredCountdownMinutes(Context context) {
        return Integer.parseInt(prefs(context).getString(COUNTDOWN_MINUTES_PREF, DEFAULT_COUNTDOWN_MINUTES));
    }

    public static long getConfiguredCountdownSeconds(Context context) {
        return getConfiguredCountdownMinutes(context) * 60L;
    }

    public static void writeCountdownSettingsToPreferences(Context context, boolean enabled, int minutes) {
        prefs(context).edit()
                .putBoolean(COUNTDOWN_ENABLED_PREF, enabled)
                .putString(COUNTDOWN_MINUTES_PREF, String.valueOf(minutes))
                .apply();
    }

    /** The host's feature configuration kept from the last stream; empty after a restart. */
    public static void WriteFeatureConfigurationPreferences(Context context, String configuration) {
        prefs(context).edit().putString(FEATURE_CONFIGURATION_PREF, configuration).apply();
    }
}
