/*
 * Deletes rows from "group_messages": all of them, those of one group id, or those whose callerid
 * matches a list. Each method returns the deleted count, which is 0 when the delete throws. It
 * notifies the message and message history URIs only when something was removed.
 * LoggedDatabaseHandles must be initialised first.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier.UriType;

import java.util.ArrayList;

public final class GroupMessageDao {

    public static int clearGroupMessages() {
        int affectedRows = 0;
        try {
            affectedRows = LoggedDatabaseHandles.writableDatabase
                    .delete("group_messages", null, null);
            if (affectedRows > 0) {
                XUriChangeNotifier.notifyChange(UriType.MESSAGE);
                XUriChangeNotifier.notifyChange(UriType.MESSAGE_HISTORY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affectedRows;
    }

    public static int deleteGroupMessagesByGroup(String groupId) {
        int affectedRows = 0;
        try {
            // The group id is bound as a parameter, so it needs no quoting.
            affectedRows = LoggedDatabaseHandles.writableDatabase
                    .delete("group_messages", "groupid=?", new String[]{groupId});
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
    public static long deleteGroupMessagesByCaller(ArrayList<String> callerIds) {
        // The returned text goes straight after " callerid " in the WHERE clause, so it must
        // complete a condition on that column by itself; the arguments array is null.
        String whereClause = androidx.appcompat.widget.SqlInClause.forValues(callerIds);

        int affectedRows = 0;

        try {
            affectedRows = LoggedDatabaseHandles.writableDatabase.delete(
                    "group_messages", " callerid " + whereClause, null);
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
