package com.lantavel.arianagrande;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers (NetworkUtils, AudioCacheMap) that the
 * services call without one.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
