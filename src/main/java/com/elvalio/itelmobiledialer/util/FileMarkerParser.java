package com.elvalio.itelmobiledialer.util;

import java.net.URLDecoder;

/** Reads the file markers ("...file:{{...}}") that chat texts carry. */
public final class FileMarkerParser {

    /** Decodes a URL-encoded file message, keeping '+' as it is: file names may hold it. */
    public static String parse(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"));
    }

    /** The file name in "sendFILE:{{{name}}}" (a path is cut to its last part). */
    public static String extractFileName(String text) {
        String name = text.substring(text.indexOf("{{{") + 3, text.lastIndexOf("}}}"));
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
