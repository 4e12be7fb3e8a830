/*
 * Holds the selected language index in one mutable static field, starting at -1 for none.
 */
package app.locale;

public final class LanguageState {
    public static int currentLanguage = -1;
}
