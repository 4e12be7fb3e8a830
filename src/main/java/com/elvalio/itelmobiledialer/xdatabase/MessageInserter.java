/*
 * Adds one empty placeholder row to "messages" for a number unless one already exists. A query
 * looks for a row with null callerid, that number and empty content. Only when none turns up does
 * it write a new row and notify the message and subscriber URIs.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier.UriType;

public final class MessageInserter {
    public static void insertMessage(String number, long date) {
        String mimeType = MimeType.Dummy.toString();
        boolean alreadyEntered = false;
        Cursor cursor = null;
        try {
            String callerId = null;
            String messageBody = "";

            // look for an existing empty placeholder message for this number
            String whereClause = "callerid is null and "
                    + "number =? and "
                    + "messagecontent ='" + messageBody + "'";
            // number passes through String.valueOf, so null is matched as the text "null"; the
            // empty body is built into the SQL as messagecontent =''.
            cursor = LoggedDatabaseHandles.readableDatabase
                    .query("messages", new String[]{"_id"},
                            whereClause, new String[]{String.valueOf(number)}, null, null, null);

            if (cursor.getCount() > 0) {
                // already entered
                alreadyEntered = true;
            }
        } catch (Exception e) {
            // A failed lookup leaves alreadyEntered false, so the insert still runs.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!alreadyEntered) {
            try {
                ContentValues values = new ContentValues();
                values.put("number", number);
                values.put("date", date);
                values.put("notification", (short) 0);
                values.put("messagecontent", "");
                values.put("messagetype", (short) 0);
                values.put("callerid", (String) null);
                values.put("deliverystatus", (short) 100);
                values.put("received", System.currentTimeMillis());
                values.put("mime_type", mimeType);
                String string = null;
                if (!TextUtils.isEmpty(string))
                    values.put("filepath", string);
                // replace is INSERT OR REPLACE, so a unique-key clash swaps the old row out. The
                // new row has the Dummy mime type, deliverystatus 100 and received set to now. Its
                // row id, which is -1 on error, is only logged.
                long rowId = LoggedDatabaseHandles.writableDatabase.replace("messages", null, values);
                LoggedDatabaseHandles.logger
                        .log("message inserted " + rowId);

                XUriChangeNotifier.notifyChange(UriType.MESSAGE);
                XUriChangeNotifier.notifyChange(UriType.SUBSCRIBER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
