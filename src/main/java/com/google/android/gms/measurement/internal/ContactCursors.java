package com.google.android.gms.measurement.internal;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

import messaging.MessageDatabase;

/**
 * The app's contact cursors over the contacts table (the package name is left from the shrinker).
 * Rows: one per processed number, with name, lookup_key, number, photo_uri and processed_number.
 */
public final class ContactCursors {

    /** File extensions that ImageVideoCompressUtilKt treats as images and as videos. */
    public static final java.util.List<String> IMAGE_EXTENSIONS = java.util.Arrays.asList("jpg", "jpeg", "png", "bmp", "webp", "gif");
    public static final java.util.List<String> VIDEO_EXTENSIONS = java.util.Arrays.asList("mp4", "3gp", "mkv", "webm", "mov");

    private static final String CONTACTS = "SELECT * FROM contacts WHERE (name LIKE ? OR processed_number LIKE ?)";
    private static final String ORDER = " GROUP BY processed_number ORDER BY name COLLATE NOCASE";

    /** All contacts whose name or number holds the query. */
    public static Cursor searchAll(String query) {
        return DatabaseHandles.readableDatabase.rawQuery(CONTACTS + ORDER, new String[]{"%" + query + "%", "%" + query + "%"});
    }

    /** Like searchAll(), only numbers that are app users (subscriber or subscriber_lookup_table). */
    public static Cursor searchAppUsers(String query) {
        return DatabaseHandles.readableDatabase.rawQuery(CONTACTS
                + " AND processed_number IN (SELECT number FROM subscriber UNION SELECT number FROM subscriber_lookup_table)" + ORDER,
                new String[]{"%" + query + "%", "%" + query + "%"});
    }

    /** The contacts of any of these numbers, matched on the number's end (a push may wake the process). */
    public static Cursor byNumberEndings(String[] numbers) {
        StringBuilder where = new StringBuilder();
        String[] args = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            where.append(i == 0 ? "" : " OR ").append("processed_number LIKE ?");
            args[i] = "%" + MessageDatabase.normalizeNumber(numbers[i]);
        }
        return MessageDatabase.getInstance(AppConfig.getInstance().context).readDb
                .query("contacts", null, where.toString(), args, null, null, null);
    }
}
