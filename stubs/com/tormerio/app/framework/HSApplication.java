package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the maker's app framework: the Application an app extends, which keeps its context.
 */
public class HSApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
