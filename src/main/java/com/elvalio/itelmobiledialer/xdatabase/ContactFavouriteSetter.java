/*
 * Sets is_favourite to 1 on contacts rows matching lookup_key and returns the row count, or -1
 * when the update throws.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;

import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier.UriType;

public final class ContactFavouriteSetter {
    public static int setFavourite(String lookup_key) {
        int affectedRows = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("is_favourite", 1);
            String whereClause = "lookup_key=?";
            String[] whereArgs = {lookup_key};
            affectedRows = LoggedDatabaseHandles.writableDatabase.update("contacts", cv, whereClause, whereArgs);
            // Unlike the clearing path in ContactDao, the contact URI is notified after any update
            // that did not throw, even when no row matched.
            XUriChangeNotifier.notifyChange(UriType.CONTACT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return affectedRows;
    }
}
