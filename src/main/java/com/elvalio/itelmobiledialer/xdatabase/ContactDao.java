/*
 * Deletes a contact row or clears its favourite flag in the "contacts" table, matched by
 * lookup_key, and notifies the contact URI only when a row changed.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;

import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier.UriType;

public final class ContactDao {
    public static int deleteContact(String lookupKey) {
        // Stays -1 when the delete throws, so callers can tell an error apart from 0, which means
        // no row matched.
        int affectedRows = -1;

        try {
            affectedRows = LoggedDatabaseHandles.writableDatabase.delete("contacts", "lookup_key = ?", new String[]{lookupKey});
            if (affectedRows > 0)
                XUriChangeNotifier.notifyChange(UriType.CONTACT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return affectedRows;
    }

    public static int clearFavourite(String lookup_key) {
        int affectedRows = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put("is_favourite", 0);
            String whereClause = "lookup_key=?";
            String[] whereArgs = {lookup_key};
            // Sets is_favourite to 0 on every row with this key; -1 and 0 keep the same meaning as
            // in deleteContact.
            affectedRows = LoggedDatabaseHandles.writableDatabase.update("contacts", cv, whereClause, whereArgs);
            if (affectedRows > 0) {
                XUriChangeNotifier.notifyChange(UriType.CONTACT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return affectedRows;
    }
}
