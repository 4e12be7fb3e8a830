package util;

/**
 * Joins a log label and its value.
 */
public final class LogFormatter {

    public static String format(String label, String value) {
        return label + value;
    }
}
