package com.elvalio.itelmobiledialer.util;

/** Text emoticons shown as emoji. */
public final class EmojiUtil {
    public static String replaceEmoticons(String text) {
        return text.replace(":)", "\uD83D\uDE42").replace(":(", "\uD83D\uDE41");
    }
}
