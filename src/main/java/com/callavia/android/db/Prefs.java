package com.callavia.android.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.callavia.android.App;

import java.util.Arrays;
import java.util.List;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class Prefs {

    private static final String FOR_YOU_SECTIONS = "for_you_sections";
    private static final String BASE_URL = "base_url";

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * @return the saved For-You section names in the order saved, empty when none
     */
    public static List<String> getForYouSections() {
        return Arrays.asList(TextUtils.split(prefs().getString(FOR_YOU_SECTIONS, ""), "\n"));
    }

    public static void setForYouSections(List<String> sections) {
        prefs().edit().putString(FOR_YOU_SECTIONS, TextUtils.join("\n", sections)).apply();
    }

    /**
     * @return the site's base URL, such as "https://host:port/"
     */
    public static String getBaseUrl() {
        return prefs().getString(BASE_URL, "");
    }

    public static void setBaseUrl(String baseUrl) {
        prefs().edit().putString(BASE_URL, baseUrl).apply();
    }
}
