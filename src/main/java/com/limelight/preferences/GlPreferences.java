package com.limelight.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/** The GPU's renderer string, probed once per system build. */
public class GlPreferences {
    private static final String PREFS = "GlPreferences";

    private final SharedPreferences prefs;
    public String glRenderer;
    public String savedFingerprint;

    private GlPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static GlPreferences readPreferences(Context context) {
        GlPreferences gl = new GlPreferences(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
        gl.glRenderer = gl.prefs.getString("renderer", "");
        gl.savedFingerprint = gl.prefs.getString("fingerprint", "");
        return gl;
    }

    public void writePreferences() {
        prefs.edit().putString("renderer", glRenderer).putString("fingerprint", savedFingerprint).apply();
    }
}
