package com.google.android.gms.internal.firebase_auth_api;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

/**
 * The app's message-status lookup (the package name is left from the shrinker).
 */
public final class MessageStatusQueries {

    /** The delivery and seen times of a message (one row per receiver) from message_status_table. */
    public static Cursor statusRows(String callId) {
        return DatabaseHandles.readableDatabase.rawQuery("SELECT * FROM message_status_table WHERE callerid = ?", new String[]{callId});
    }
}
