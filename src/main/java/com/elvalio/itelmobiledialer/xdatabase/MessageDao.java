/*
 * Deletes rows from "messages": all of them, those for one number, or those whose callerid matches
 * a list. Each method notifies the message and message history URIs only when rows were removed.
 * LoggedDatabaseHandles must be initialised first.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier.UriType;

import java.util.ArrayList;

public final class MessageDao {

    public static int clearMessages() {
        // Returns 0 both when nothing matched and when the delete threw.
        int affectedRows = 0;
        try {
            affectedRows = LoggedDatabaseHandles.writableDatabase
                    .delete("messages", null, null);
            if (affectedRows > 0) {
                XUriChangeNotifier.notifyChange(UriType.MESSAGE);
                XUriChangeNotifier.notifyChange(UriType.MESSAGE_HISTORY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affectedRows;
    }

    // returns number of message deleted
    public static long deleteMessagesByNumber(String number) {
        int affectedRows = 0;
        try {
            // Removes every row with this exact number; the int count is widened to the long
            // return type.
            affectedRows = LoggedDatabaseHandles.writableDatabase.delete(
                    "messages", "number=?", new String[]{number});
            if (affectedRows > 0) {
                XUriChangeNotifier.notifyChange(UriType.MESSAGE);
                XUriChangeNotifier.notifyChange(UriType.MESSAGE_HISTORY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affectedRows;
    }

    // returns number of message deleted
    public static long deleteMessagesByCaller(ArrayList<String> callerIds) {
        // The fragment is appended after " callerid ", so it must complete the condition on its
        // own.
        String whereClause = androidx.appcompat.widget.SqlInClause.forValues(callerIds);

        // Starts at -1, unlike the other deletes here, so a thrown delete is reported as -1 rather
        // than 0.
        long affectedRows = -1;
        try {
            affectedRows = LoggedDatabaseHandles.writableDatabase.delete(
                    "messages", " callerid " + whereClause, null);
            if (affectedRows > 0) {
                XUriChangeNotifier.notifyChange(UriType.MESSAGE);
                XUriChangeNotifier.notifyChange(UriType.MESSAGE_HISTORY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return affectedRows;
    }
}
