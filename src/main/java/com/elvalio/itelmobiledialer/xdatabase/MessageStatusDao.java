/*
 * Records delivery and seen times per callerid and number pair in "message_status_table". Each
 * method first tries an insert that is ignored on conflict. If that yields -1, it updates only its
 * own time column on the existing row for the pair. When the final result is not -1, it sends a
 * local broadcast flagged SEEN_DELIVERED_STATUS_UPDATED and notifies the message status URI.
 * DatabaseHandles and AppConfig's context must be set before use.
 */
package com.elvalio.itelmobiledialer.xdatabase;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier.UriType;

import timber.log.Timber;

public final class MessageStatusDao {
    public static long updateDeliveryStatus(String callerID, String number, long delivery_time) {
        long deliveryStatusID;
        ContentValues values = new ContentValues();
        values.put("callerid", callerID);
        values.put("number", number);
        values.put("delivery_time", delivery_time);
        // With CONFLICT_IGNORE, insertWithOnConflict returns -1 instead of throwing when the row
        // is rejected, and that value selects the update path.
        deliveryStatusID = DatabaseHandles.writableDatabase.insertWithOnConflict("message_status_table", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        Timber.i("CallID: " + callerID + " number : " + number + " delivery time: " + delivery_time + " rowAffected: " + deliveryStatusID);
        if (deliveryStatusID == -1) {
            // row already exists, update only the delivery time
            ContentValues contentValues = new ContentValues();
            contentValues.put("delivery_time", delivery_time);
            // After this step the value is an updated-row count, not a row id. For example, a
            // first call for ("c1", "555") returns the new row id, such as 7, and a repeat for the
            // same pair returns 1.
            deliveryStatusID = DatabaseHandles.writableDatabase.updateWithOnConflict("message_status_table", contentValues, "callerid=? and number=?", new String[]{callerID, number}, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (deliveryStatusID != -1) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.xdatabase");
            intent.putExtra("SEEN_DELIVERED_STATUS_UPDATED", true);
            // LocalBroadcastManager keeps the broadcast inside the app process; receivers must
            // register for this action string to see it.
            LocalBroadcastManager.getInstance(AppConfig.getInstance().context).sendBroadcast(intent);
            XUriChangeNotifier.notifyChange(UriType.MESSAGE_STATUS);
        }
        return deliveryStatusID;
    }

    public static long updateSeenStatus(String callerID, String number, long seen_time) {
        long seenStatusID;
        ContentValues values = new ContentValues();
        values.put("callerid", callerID);
        values.put("number", number);
        values.put("seen_time", seen_time);
        seenStatusID = DatabaseHandles.writableDatabase.insertWithOnConflict("message_status_table", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        Timber.i("CallID: " + callerID + " number : " + number + " seen time: " + seen_time + " rowAffected: " + seenStatusID);
        if (seenStatusID == -1) {
            // row already exists, update only the seen time
            ContentValues contentValues = new ContentValues();
            contentValues.put("seen_time", seen_time);
            // This is the same fallback as for delivery; only seen_time is set, so a delivery_time
            // already stored on the row is left as it was.
            seenStatusID = DatabaseHandles.writableDatabase.updateWithOnConflict("message_status_table", contentValues, "callerid=? and number=?", new String[]{callerID, number}, SQLiteDatabase.CONFLICT_REPLACE);

        }
        if (seenStatusID != -1) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.xdatabase");
            intent.putExtra("SEEN_DELIVERED_STATUS_UPDATED", true);
            LocalBroadcastManager.getInstance(AppConfig.getInstance().context).sendBroadcast(intent);
            XUriChangeNotifier.notifyChange(UriType.MESSAGE_STATUS);
        }
        return seenStatusID;
    }

}
