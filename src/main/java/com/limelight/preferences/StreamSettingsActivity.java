package com.limelight.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.limelight.R;

/** The settings of res/xml/preferences.xml, kept in the default preferences. */
public class StreamSettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
