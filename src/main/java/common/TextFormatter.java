package common;

/** Text trimming for chat rows. */
public final class TextFormatter {

    /** The text without its last fromEnd and first fromStart characters. */
    public static String truncate(String text, int fromEnd, int fromStart) {
        return text.length() < fromEnd + fromStart ? "" : text.substring(fromStart, text.length() - fromEnd);
    }
}
