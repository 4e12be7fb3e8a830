/*
 * Keeps the "block" table of blocked numbers. It can add one number or a batch, remove one number,
 * or remove every row whose number is outside a given set. Each method changes the table through
 * the static writable handle. Only when at least one row changed does it ask XReloader to reload
 * blocked contact data and notify the block, contact, subscriber and call log URIs, so observers
 * refresh. initDatabases must run first, since every method uses the handles it fills.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import messaging.MessageDatabase;
import com.elvalio.itelmobiledialer.xdatabase.XReloader.ReloadType;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier.UriType;

import java.util.ArrayList;
import java.util.HashSet;

import timber.log.Timber;

public final class BlockListDao {
    public static SQLiteDatabase writableDatabase;
    public static SQLiteDatabase readableDatabase;
    public static XLogger logger;

    /**
     * Takes both handles from the same MessageDatabase helper and creates the INFO-level logger
     * that unblockNumber writes to.
     */
    public static void initDatabases() {
        readableDatabase = MessageDatabase.instance.dbHelper.getReadableDatabase();
        writableDatabase = MessageDatabase.instance.dbHelper.getWritableDatabase();
        logger = new XLogger(XLogger.LogLevel.INFO);
    }

    public static void blockNumber(String number) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("number", number);
            long rowID = writableDatabase.insert("block", null, cv);
            // insert returns -1 when the row cannot be written, so the reload and notifications
            // follow only a real new row; any exception is printed and swallowed.
            if (rowID > 0) {
                XReloader.reload(ReloadType.BLOCKED_CONTACT_DATA);
                XUriChangeNotifier.notifyChange(UriType.BLOCK);
                XUriChangeNotifier.notifyChange(UriType.CONTACT);
                XUriChangeNotifier.notifyChange(UriType.SUBSCRIBER);
                XUriChangeNotifier.notifyChange(UriType.CALL_LOG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void blockNumbers(ArrayList<String> numbers) {
        // Counts successful inserts so a batch of any size triggers at most one reload and one
        // round of notifications; a failing number is printed and the loop goes on with the rest.
        int affectedRows = 0;
        for (String number : numbers) {
            try {
                ContentValues values = new ContentValues();
                values.put("number", number);
                long rowID = writableDatabase.insert("block", null, values);
                if (rowID > 0) {
                    affectedRows++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (affectedRows > 0) {
            XReloader.reload(ReloadType.BLOCKED_CONTACT_DATA);
            XUriChangeNotifier.notifyChange(UriType.BLOCK);
            XUriChangeNotifier.notifyChange(UriType.CONTACT);
            XUriChangeNotifier.notifyChange(UriType.SUBSCRIBER);
            XUriChangeNotifier.notifyChange(UriType.CALL_LOG);
        }
    }

    public static void unblockNumber(String number) {
        try {
            String whereClause = "number=?";
            // Removes every row holding this number, not just one; a null number becomes the
            // literal text "null" through String.valueOf.
            int affectedRows = writableDatabase.delete("block", whereClause, new String[]{String.valueOf(number)});
            logger.log("affected # rows = " + affectedRows);
            if (affectedRows > 0) {
                XReloader.reload(ReloadType.BLOCKED_CONTACT_DATA);
                XUriChangeNotifier.notifyChange(UriType.BLOCK);
                XUriChangeNotifier.notifyChange(UriType.CONTACT);
                XUriChangeNotifier.notifyChange(UriType.SUBSCRIBER);
                XUriChangeNotifier.notifyChange(UriType.CALL_LOG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteBlockedNotIn(HashSet<String> numberSet) {
        // Returns before any SQL is built, so an empty set deletes nothing; otherwise the
        // trailing-comma removal below would strip the opening parenthesis instead.
        if (numberSet.size() <= 0) {
            return;
        }

        StringBuilder sb = new StringBuilder(" number not in (");
        for (String number : numberSet) {
            // Each value is quoted with inner quotes doubled, so the set {"555", "777"} builds "
            // number not in ('555','777')" in set order once the last comma is dropped.
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(number))).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        int numOfDeletion;
        try {
            numOfDeletion = writableDatabase.delete("block", sb.toString(), null);
            Timber.w(numOfDeletion + " entries deleted from block table");
            if (numOfDeletion > 0) {
                XReloader.reload(ReloadType.BLOCKED_CONTACT_DATA);
                XUriChangeNotifier.notifyChange(UriType.BLOCK);
                XUriChangeNotifier.notifyChange(UriType.CONTACT);
                XUriChangeNotifier.notifyChange(UriType.SUBSCRIBER);
                XUriChangeNotifier.notifyChange(UriType.CALL_LOG);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
