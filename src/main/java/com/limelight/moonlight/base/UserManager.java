/*
 * Keeps the user in a static field, loaded lazily from a JSON string in shared preferences on the
 * first getUserInfo and written back on each save. isLoggedIn, getToken and TokenInterceptor all
 * read through getUserInfo, so a save is seen on the next call without reloading. setUserInfo and
 * logout both go through saveUserInfo.
 */
package com.limelight.moonlight.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.limelight.App;
import com.limelight.moonlight.model.entity.UserInfo;

/**
 * The logged-in user, token included, kept in the app's preferences across restarts.
 */
public class UserManager {
    private static final String PREFS = "user_session";
    private static final String KEY_USER = "user_info";

    private static UserInfo userInfo;
    private static boolean loaded;

    private static SharedPreferences prefs() {
        Context context = App.getContext();
        return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    public static synchronized UserInfo getUserInfo() {
        if (!loaded) {
            SharedPreferences prefs = prefs();
            String json = prefs != null ? prefs.getString(KEY_USER, null) : null;
            userInfo = json != null ? JSON.parseObject(json, UserInfo.class) : null;
            // Stays false while App.getContext() is null, so a read made before the context exists
            // tries the preferences again on the next call instead of keeping a null user.
            loaded = prefs != null;
        }
        return userInfo;
    }

    public static boolean isLoggedIn() {
        UserInfo user = getUserInfo();
        // A stored user with no id counts as logged out.
        return user != null && user.getUserId() != null;
    }

    public static String getToken() {
        UserInfo user = getUserInfo();
        return user != null ? user.getToken() : null;
    }

    public static synchronized void saveUserInfo(UserInfo user) {
        userInfo = user;
        // Once set, a later getUserInfo never replaces the in-memory user with the stored one,
        // even when the preferences could not be reached.
        loaded = true;
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        if (user == null) {
            prefs.edit().remove(KEY_USER).apply();
        } else {
            prefs.edit().putString(KEY_USER, JSON.toJSONString(user)).apply();
        }
    }

    public static void setUserInfo(UserInfo user) {
        saveUserInfo(user);
    }

    public static void logout() {
        saveUserInfo(null);
    }
}
