/*
 * Maps language indices 0, 1 and 2 to language codes and country codes in two static maps filled
 * once at class load. getLanguageNames returns a new array on each call, and its positions line up
 * with those same indices.
 */
package app.locale;

import java.util.HashMap;

public final class LanguageTables {
    public static final HashMap<Integer, String> languageCodes = new HashMap<Integer, String>(3);
    public static final HashMap<Integer, String> countryCodes = new HashMap<Integer, String>(3);

    static {
        HashMap<Integer, String> languageNames = new HashMap<Integer, String>(3);
        languageNames.put(0, "English");
        languageNames.put(1, "Русский");
        languageNames.put(2, "Точики");

        languageCodes.put(0, "en");
        languageCodes.put(1, "ru");
        languageCodes.put(2, "tg");

        countryCodes.put(0, "US");
        countryCodes.put(1, "RU");
        countryCodes.put(2, "TJ");
    }

    public static String[] getLanguageNames() {
        return new String[]{"English", "Русский","Точики"};
    }
}
