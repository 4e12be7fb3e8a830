/*
 * Chooses the app language index and applies it as the process-wide default locale and to the
 * given context's resources.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import app.prefs.LanguagePrefs;

import com.elvalio.itelmobiledialer.util.AppLog;

import java.util.Locale;

public final class LocaleHelper {
    public static void applyLanguage(Context context) {
        // A value of -1 means no language has been stored under the "language" preference key.
        int language = LanguagePrefs.prefs.getInt("language", -1);

        // On the first run the index is inferred from the system locale, so "ru" gives 1; any
        // other language, such as "de", leaves -1, which is stored, so detection repeats on the
        // next call.
        if (language == -1) {
            Locale locale = context.getResources().getConfiguration().locale;
            if (locale.getLanguage().equals("en")) {
                language = 0;
            } else if (locale.getLanguage().equals("ru")) {
                language = 1;
            } else if (locale.getLanguage().equals("tg")) {
                language = 2;
            }
            LanguagePrefs.setLanguage(language);
        }
        String lang = "en";
        String country = "US";
        AppLog.log(Integer.toString(language));

        // With -1 nothing is applied; otherwise a missing table entry falls back to en/US, and
        // index 2 becomes Locale("tg", "TJ").
        if (language != -1) {
            if (LanguageTables.languageCodes.containsKey(language)) {
                lang = LanguageTables.languageCodes.get(language);
            }

            if (LanguageTables.countryCodes.containsKey(language)) {
                country = LanguageTables.countryCodes.get(language);
            }

            AppLog.log(lang);
            Locale locale = new Locale(lang, country);
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            DisplayMetrics dm = res.getDisplayMetrics();
            // Sets the JVM default first, then writes the locale into the resources configuration
            // so that resource lookups through this context use it.
            Locale.setDefault(locale);
            conf.setLocale(locale);
            res.updateConfiguration(conf, dm);
        }
    }
}
