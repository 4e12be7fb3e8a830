package com.elvalio.itelmobiledialer.ims;

/** The text shown with a file message. */
public final class MessageMediaHelper {

    /** The caption of "senderSendFILESender:{{{path:::::caption}}}"; "" when the file has none. */
    public static String getDisplayText(String content) {
        int i = content == null ? -1 : content.indexOf(":::::");
        return i < 0 ? "" : content.substring(i + 5).replace("}}}", "").trim();
    }
}
