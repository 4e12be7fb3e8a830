package com.elvalio.itelmobiledialer.util;

import android.provider.Settings;

/**
 * The ringtone used when the user has picked none.
 */
public final class DefaultRingtone {
    /** True while an incoming call rings; the received audio is not played meanwhile. */
    public static volatile boolean active;

    public static String getDefaultRingtoneUri() {
        return Settings.System.DEFAULT_RINGTONE_URI.toString();
    }
}
