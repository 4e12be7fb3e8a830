/*
 * Deletes rows from the "log" table, either all of them or one by _id, through DatabaseHandles,
 * and notifies the call log URI when any row went away.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier.UriType;

public final class CallLogDao {
    /* Returns # of rows affected */
    public static int clearCallLog() {
        // There is no try block here, so a database error reaches the caller instead of turning
        // into a return of 0.
        int affectedRows = DatabaseHandles.writableDatabase.delete("log", null, null);
        if (affectedRows > 0) {
            XUriChangeNotifier.notifyChange(UriType.CALL_LOG);
        }
        return affectedRows;
    }

    public static int deleteCallLogById(int id) {
        int affectedRows = 0;
        try {
            String where = "_id=" + id;
            affectedRows = DatabaseHandles.writableDatabase.delete("log", where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (affectedRows > 0) {
            XUriChangeNotifier.notifyChange(UriType.CALL_LOG);
        }
        return affectedRows;
    }
}
