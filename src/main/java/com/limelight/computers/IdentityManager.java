package com.limelight.computers;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** The id that this install gives itself towards every host: made once, then kept. */
public class IdentityManager {
    private static final String PREFS = "identity";
    private static final String KEY_UNIQUE_ID = "unique_id";

    private final String uniqueId;

    public IdentityManager(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_UNIQUE_ID, null);
        if (id == null) {
            id = String.format("%016x", new SecureRandom().nextLong());
            prefs.edit().putString(KEY_UNIQUE_ID, id).apply();
        }
        uniqueId = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
