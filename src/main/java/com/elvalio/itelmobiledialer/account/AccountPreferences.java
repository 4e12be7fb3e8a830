/*
 * Keeps account settings such as privacy choices, media download switches and tone URIs in a
 * private SharedPreferences file whose name includes the current username. initDefaults must run
 * first, because it is the only code that sets the shared static preferences field that every
 * getter and putter uses. The first time a username's file is opened, it is seeded once with
 * default values.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import app.prefs.UserPrefs;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;

public final class AccountPreferences {

    /**
     * Null until initDefaults runs with a non-blank username. Any accessor called before that
     * throws NullPointerException.
     */
    public static SharedPreferences preferences;

    public static int getInt(String string) {
        return preferences.getInt(string, 0);
    }

    public static boolean getBoolean(String string) {
        // Unlike getInt, a missing key reads as true.
        return preferences.getBoolean(string, true);
    }

    public static void putBoolean(String string, boolean bool) {
        // apply() makes the value visible to later reads at once and writes it to disk in the
        // background.
        preferences.edit().putBoolean(string, bool).apply();
    }

    public static void putInt(String string, int value) {
        preferences.edit().putInt(string, value).apply();
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String getString(String string, String defaultString) {
        return preferences.getString(string, defaultString);
    }

    public static String getPrivacyLabel(Resources resources, String key) {
        int privacyInt = getInt(key);
        // Values 0, 1 and 2 map to the three labels. An unset key reads as 0, giving "everyone",
        // and any other stored value falls through to an empty string.
        if (privacyInt == 0)
            return resources.getString(R.string.everyOne);
        else if (privacyInt == 1)
            return resources.getString(R.string.myContacts);
        else if (privacyInt == 2)
            return resources.getString(R.string.nobody);

        return "";
    }

    public static void putBooleanArray(boolean[] value, String key) {
        int size = value.length;
        // The length goes under key+"Size" and each element under key+"Index"+i. For example,
        // MEDIA_ON_WIFI_DATA with four values writes MEDIA_ON_WIFI_DATASize=4 and
        // MEDIA_ON_WIFI_DATAIndex0 to Index3.
        putInt(key + "Size", size);

        for (int i = 0; i < size; i++) {
            putBoolean(key + "Index" + i, value[i]);
        }
    }

    public static void initDefaults(Context context) {
        // only for a non-blank username
        String username = UserPrefs.getUsername();
        if (TextUtils.isEmpty(username) || username.trim().length() < 1) return;

        // Each username gets its own file, so signing in as another user reads that user's
        // separate settings.
        preferences = context.getSharedPreferences("ACCOUNT_PREFERENCE" + username, Context.MODE_PRIVATE);

        // initialize preferences the first time this username is encountered
        if (preferences.getBoolean("FIRST_LAUNCH", true)) {
            // The flag is cleared first, so the defaults below are written once per username file
            // and never overwrite later changes.
            preferences.edit().putBoolean("FIRST_LAUNCH", false).apply();

            // privacy preferences
            putInt("PROFILE_PICTURE_PRIVACY", 0);
            putInt("STATUS_PRIVACY", 0);

            // data usage preferences
            boolean dataUsageVal[] = new boolean[] {true, true, true, true};
            putBooleanArray(dataUsageVal, "MEDIA_ON_MOBILE_DATA");
            putBooleanArray(dataUsageVal, "MEDIA_ON_WIFI_DATA");

            // sound preferences
            putString("RINGTONE_URI", DefaultRingtone.getDefaultRingtoneUri());
            putString("NOTIFICATION_TONE_URI", ChatLogManager.getDefaultNotificationToneUri());
        }
    }
}
