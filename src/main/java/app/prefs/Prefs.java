/*
 * Null-guarded wrappers around one per-user SharedPreferences instance. init opens a file named
 * after the username held by UserPrefs. Until init succeeds, each getter returns its default and
 * each setter and remove does nothing. Writes use apply, which updates memory at once and writes
 * to disk in the background.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class Prefs {

    public static SharedPreferences prefs;

    public static int getInt(String str, int i) {
        // The static is read once into a local, so a concurrent init cannot swap it between the
        // null check and the use.
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            return sharedpreferences.getInt(str, i);
        } else {
            return i;
        }
    }

    /**
     * -1 is the fixed default, so a stored -1 cannot be told apart from a missing key.
     */
    public static long getLong(String str) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            return sharedpreferences.getLong(str, -1L);
        } else {
            return -1L;
        }
    }

    public static String getString(String str, String str1) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            return sharedpreferences.getString(str, str1);
        } else {
            return str1;
        }
    }

    public static boolean getBoolean(String str, boolean flag) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            return sharedpreferences.getBoolean(str, flag);
        } else {
            return flag;
        }
    }

    public static void putInt(String str, int i) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            sharedpreferences.edit().putInt(str, i).apply();
        }
    }

    public static void putLong(String str, long l) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            sharedpreferences.edit().putLong(str, l).apply();
        }
    }

    public static void putString(String str, String str1) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            sharedpreferences.edit().putString(str, str1).apply();
        }
    }

    public static void putBoolean(String str, boolean flag) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            sharedpreferences.edit().putBoolean(str, flag).apply();
        }
    }

    public static void remove(String str) {
        SharedPreferences sharedpreferences = prefs;
        if (sharedpreferences != null) {
            sharedpreferences.edit().remove(str).apply();
        }
    }

    /**
     * Opens the per-user preference file once a username is known.
     */
    public static void init(Context ctx) {
        String userName = UserPrefs.getUsername();
        // A blank or whitespace-only username leaves prefs unchanged, so any file opened earlier
        // stays in use.
        if (TextUtils.isEmpty(userName) || userName.trim().length() < 1) {
            return;
        }
        // Example: username 12345 opens the private file MobileDialer12345. UserPrefs.prefs must
        // already hold the username, because getUsername returns an empty string while it is
        // unset.
        prefs = ctx.getSharedPreferences("MobileDialer" + userName, Context.MODE_PRIVATE);
    }

}
