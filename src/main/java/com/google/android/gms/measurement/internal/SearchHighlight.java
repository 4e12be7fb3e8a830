package com.google.android.gms.measurement.internal;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * The app's search highlight (the package name is left from the shrinker).
 */
public final class SearchHighlight {

    /** The background of a search match in a chat. */
    public static final int MATCH_BACKGROUND = 0xFFFFEB3B;

    /** The text with the first case-insensitive match of the query in bold. */
    public static SpannableString boldFirstMatch(String text, String query) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        int start = s.toString().toLowerCase().indexOf(query.trim().toLowerCase());
        if (start >= 0) s.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}
