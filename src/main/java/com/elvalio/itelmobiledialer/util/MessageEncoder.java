package com.elvalio.itelmobiledialer.util;

/**
 * Text of an SMS for the switch's gateway: line breaks as the gateway takes them ("\r\n" becomes
 * "\n").
 */
public final class MessageEncoder {
    public static String encode(String text) {
        return text.replace("\r\n", "\n");
    }
}
