package com.google.android.gms.measurement.internal;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.elvalio.itelmobiledialer.xdatabase.BlockListDao;

/**
 * The app's block-list reads (the package name is left from the shrinker).
 */
public final class BlockListQueries {

    /** Blocked numbers whose number or contact name holds the query, with their contact columns. */
    public static Cursor searchBlocked(String query) {
        return BlockListDao.readableDatabase.rawQuery("SELECT block._id, block.number, contacts.name, contacts.processed_number,"
                + " contacts.contact_id, contacts.photo_uri, contacts.lookup_key FROM block LEFT JOIN contacts"
                + " ON block.number = contacts.processed_number WHERE (contacts.name LIKE ? OR block.number LIKE ?)"
                + " GROUP BY block.number ORDER BY contacts.name COLLATE NOCASE", new String[]{"%" + query + "%", "%" + query + "%"});
    }

    public static boolean isBlocked(String number) {
        return DatabaseUtils.queryNumEntries(BlockListDao.readableDatabase, "block", "number = ?", new String[]{number}) > 0;
    }
}
