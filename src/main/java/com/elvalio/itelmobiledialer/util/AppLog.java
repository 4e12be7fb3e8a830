package com.elvalio.itelmobiledialer.util;

import timber.log.Timber;

/**
 * The app's log.
 */
public final class AppLog {

    public static void log(String message) {
        Timber.d(message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    /** Shows a short message to the user. */
    public static void showMessage(String message) {
        android.widget.Toast.makeText(AppConfig.getInstance().context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void logException(Throwable e) {
        Timber.e(e);
    }

    /** Logs how many rows a cursor holds. */
    public static void logCursor(android.database.Cursor cursor) {
        Timber.d("cursor rows: %d", cursor == null ? -1 : cursor.getCount());
    }
}
