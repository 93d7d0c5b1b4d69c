package com.callavia.android;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, named in the manifest. Prefs, UserProfile and DbUtil take their
 * Context from it.
 */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
