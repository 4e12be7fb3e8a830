package com.elvalio.itelmobiledialer.customview;

/** The kinds of the app's custom alert dialog (app.ui.DialogBuilder): each picks an icon and a title color. */
public final class DialogProvider {
    public enum DialogType {
        WARNING, ERROR, GREEN
    }
}
