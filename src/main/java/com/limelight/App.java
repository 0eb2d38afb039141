package com.limelight;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context context;
    private static boolean privacySensitiveComponentsInitialized;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Runs once, after the privacy policy is accepted; later calls do nothing.
     */
    public static synchronized void initializePrivacySensitiveComponentsIfNeeded() {
        if (privacySensitiveComponentsInitialized) {
            return;
        }
        privacySensitiveComponentsInitialized = true;
        LimeLog.debug("[INFO] privacy-sensitive components initialized");
    }
}
