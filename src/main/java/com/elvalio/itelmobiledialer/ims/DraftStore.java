package com.elvalio.itelmobiledialer.ims;

import app.prefs.Prefs;

/** The unsent text of a chat, kept per number. */
public final class DraftStore {
    public static void saveDraft(String number, String text) {
        Prefs.putString(number + "_draft", text);
    }

    public static void clearDraft(String number) {
        Prefs.remove(number + "_draft");
    }
}
