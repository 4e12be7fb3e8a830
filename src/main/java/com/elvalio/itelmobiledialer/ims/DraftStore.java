package com.elvalio.itelmobiledialer.ims;

import app.prefs.Prefs;

/** The unsent text of a chat, kept per number. */
public final class DraftStore {
    public static void saveDraft(String number, String text) {
        Prefs.putString(number + "_draft", text);
    }

    /** The saved text, forgotten once the reopened chat shows it again. */
    public static String takeDraft(String number) {
        String text = Prefs.getString(number + "_draft", "");
        clearDraft(number);
        return text;
    }

    public static void clearDraft(String number) {
        Prefs.remove(number + "_draft");
    }
}
