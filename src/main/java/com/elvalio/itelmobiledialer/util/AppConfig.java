package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. BaseApplication sets it
 * when the process starts.
 */
public final class AppConfig {

    private static final AppConfig instance = new AppConfig();

    public Context context;

    public static AppConfig getInstance() {
        return instance;
    }
}
