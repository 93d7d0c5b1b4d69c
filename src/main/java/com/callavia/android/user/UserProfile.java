package com.callavia.android.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.callavia.android.App;

/**
 * The signed-in user, whose auth token is kept in the preferences.
 */
public class UserProfile {

    private static final String AUTH_TOKEN = "auth_token";

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("user_profile", Context.MODE_PRIVATE);
    }

    public static String getAuthToken() {
        return prefs().getString(AUTH_TOKEN, null);
    }

    /**
     * Called by sign-in with the token it received, and with null on sign-out.
     */
    public static void setAuthToken(String authToken) {
        prefs().edit().putString(AUTH_TOKEN, authToken).apply();
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getAuthToken());
    }
}
