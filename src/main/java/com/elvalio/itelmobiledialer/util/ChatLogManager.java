package com.elvalio.itelmobiledialer.util;

import android.provider.Settings;

/**
 * Chat notification settings.
 */
public final class ChatLogManager {

    /** The message tone used when the user has picked none. */
    public static String getDefaultNotificationToneUri() {
        return Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    }
}
