package com.callavia.android.utilities;

import com.callavia.android.db.Prefs;

public class Utility {

    /**
     * @return the base URL from Prefs without its scheme, ending in "/": "https://host:port"
     * gives "host:port/"
     */
    public static String getBaseUrlWithoutPrefix() {
        String url = Prefs.getBaseUrl().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        return url.endsWith("/") ? url : url + "/";
    }
}
