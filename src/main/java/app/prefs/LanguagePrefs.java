/*
 * Saves an int language index; prefs must be assigned first or this throws.
 */
package app.prefs;

import android.content.SharedPreferences;

public final class LanguagePrefs {

    public static SharedPreferences prefs;

    public static void setLanguage(int i) {
        prefs.edit().putInt("language", i).apply();
    }
}
