package com.google.android.gms.internal.firebase_auth_api;

import android.content.Context;

import com.elvalio.itelmobiledialer.profile.FileTransferTask;

import java.io.File;

/**
 * The app's profile-picture lookup (the package name is left from the shrinker).
 */
public final class ChatNumberLookups {

    /**
     * The stored profile picture of a number, or the user's own picture for null; null when no
     * picture is stored (an empty file is left while a download is pending).
     */
    public static String profilePicturePath(Context context, String number) {
        File file = FileTransferTask.getProfilePictureFile(context, number);
        return file != null && FileTransferTask.profilePictureExists(context, number) ? file.getAbsolutePath() : null;
    }

    /** The time a chat (number or group id) was last cleared; older history is not stored again. */
    public static long chatClearedTime(String number) {
        android.database.Cursor c = messaging.MessageDatabase.getInstance(com.elvalio.itelmobiledialer.util.AppConfig.getInstance().context)
                .readDb.rawQuery("SELECT time FROM message_history_time_table WHERE number = ?", new String[]{String.valueOf(number)});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
