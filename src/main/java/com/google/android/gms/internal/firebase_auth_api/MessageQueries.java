package com.google.android.gms.internal.firebase_auth_api;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.xdatabase.LoggedDatabaseHandles;

/**
 * The app's message reads (the package name is left from the shrinker).
 */
public final class MessageQueries {

    /** The date of the newest message with this number; 0 when there is none. */
    public static long newestMessageDate(String number) {
        Cursor c = LoggedDatabaseHandles.readableDatabase.rawQuery("SELECT MAX(date) FROM messages WHERE number = ?", new String[]{String.valueOf(number)});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** messagetype and mime_type of the messages with these caller ids. */
    public static Cursor messageAndMimeTypes(java.util.ArrayList<String> callerIds) {
        String marks = android.text.TextUtils.join(",", java.util.Collections.nCopies(callerIds.size(), "?"));
        return messaging.MessageDatabase.getInstance(com.elvalio.itelmobiledialer.util.AppConfig.getInstance().context).readDb.rawQuery("SELECT messagetype, mime_type FROM messages WHERE callerid IN ("
                + marks + ")", callerIds.toArray(new String[0]));
    }
}
