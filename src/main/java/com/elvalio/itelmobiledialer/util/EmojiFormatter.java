package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.SpannableStringBuilder;

/**
 * Chat text with its emoji; the system font draws them, so the text keeps its characters.
 */
public final class EmojiFormatter {
    public static CharSequence format(Context context, CharSequence text) {
        return new SpannableStringBuilder(text);
    }
}
