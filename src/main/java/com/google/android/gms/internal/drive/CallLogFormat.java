package com.google.android.gms.internal.drive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's call-log date and duration texts (the package name is left from the shrinker).
 */
public final class CallLogFormat {

    /** The day of a time in milliseconds, e.g. "05 Mar 2024". */
    public static String formatDay(long time) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(time));
    }

    /** A call-log duration in milliseconds as mm:ss, e.g. 75000 gives "01:15". */
    public static String formatDuration(long millis) {
        return String.format(Locale.ENGLISH, "%02d:%02d", millis / 60000, millis / 1000 % 60);
    }
}
