package com.elvalio.itelmobiledialer.util;

import java.net.URLDecoder;

/** Reads the file markers ("...file:{{...}}") that chat texts carry. */
public final class FileMarkerParser {

    /** Decodes a URL-encoded file message, keeping '+' as it is: file names may hold it. */
    public static String parse(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"));
    }
}
