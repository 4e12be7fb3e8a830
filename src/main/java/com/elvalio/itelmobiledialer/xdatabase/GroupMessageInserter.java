/*
 * Adds one empty placeholder row to "group_messages" for a group unless such a row already exists.
 * It first queries for a row in that group with null callerid, empty number, editcount 0 and empty
 * content. Only if none is found does it write a new row and notify the message and subscriber
 * URIs.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier.UriType;

public final class GroupMessageInserter {
    public static void insertGroupMessage(String groupId, long date) {
        String mimeType = MimeType.Dummy.toString();
        boolean alreadyEntered = false;
        Cursor cursor = null;
        try {
            String callerId = null;
            String messageBody = "";

            // look for an existing empty placeholder message
            String whereClause = "callerid is null and "
                    + "number ='' and " + "editcount =0"
                    + " and " + "messagecontent ='" + messageBody + "'"
                    + " and " + "groupid = ?";
            // groupid is bound as an argument, while the empty body is built into the SQL text,
            // giving messagecontent =''.
            cursor = LoggedDatabaseHandles.readableDatabase
                    .query("group_messages", new String[]{"_id"},
                            whereClause, new String[]{groupId}, null, null, null);

            if (cursor.getCount() > 0) {
                // already entered
                alreadyEntered = true;
            }
        } catch (Exception e) {
            // If the lookup throws, alreadyEntered stays false and an insert is still attempted.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (alreadyEntered) {
            AppLog.log("already entered");
        } else {
            try {
                ContentValues values = new ContentValues();
                values.put("number", "");
                values.put("date", date);
                values.put("notification", (short) 0);
                values.put("messagecontent", "");
                values.put("messagetype", (short) 0);
                values.put("callerid", (String) null);
                values.put("groupid", groupId);
                values.put("deliverystatus", (short) 100);
                values.put("received", System.currentTimeMillis());
                values.put("mime_type", mimeType);
                String string = null;
                if (!TextUtils.isEmpty(string))
                    values.put("filepath", string);
                // replace acts as INSERT OR REPLACE, so a row clashing with a unique key is
                // replaced instead of failing. The new row gets the Dummy mime type,
                // deliverystatus 100 and the current time as received. The returned row id, which
                // is -1 on error, is only logged.
                long rowId = LoggedDatabaseHandles.writableDatabase.replace("group_messages", null, values);
                LoggedDatabaseHandles.logger
                        .log("message inserted " + rowId);

                XUriChangeNotifier.notifyChange(UriType.MESSAGE);
                XUriChangeNotifier.notifyChange(UriType.SUBSCRIBER);
            } catch (Exception e) {
                AppLog.log(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }
}
