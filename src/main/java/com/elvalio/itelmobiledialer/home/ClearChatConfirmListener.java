/*
 * Confirm handler for clearing a contact's history from ContactDetailsActivity. It reads the
 * activity's transNumber and number at click time. It deletes every call-log row for number, then
 * deletes that number's messages through MessageDao, MessageDatabase and ChatRepository. On
 * success it restarts DashboardActivity as a fresh task. The dialog is dismissed on every path,
 * including the failure paths.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.MessageQueries;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.xdatabase.CallLogDao;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;
import com.elvalio.itelmobiledialer.xdatabase.MessageDao;
import com.elvalio.itelmobiledialer.xdatabase.MessageInserter;

import app.model.slot.BlockListManager;
import repository.ChatRepository;
import messaging.MessageDatabase;

import java.util.ArrayList;

import timber.log.Timber;

public final class ClearChatConfirmListener implements DialogInterface.OnClickListener {
    public final ContactDetailsActivity activity;

    public ClearChatConfirmListener(ContactDetailsActivity contactDetailsActivity) {
        this.activity = contactDetailsActivity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A block broadcast goes out through BlockListManager only when BlockListQueries.isBlocked
        // returns false for transNumber.
        if (!com.google.android.gms.measurement.internal.BlockListQueries.isBlocked(activity.transNumber)) {
            BlockListManager.BlockBroadcaster.sendBlockBroadcast(activity, activity.transNumber);
        }
        String number = activity.number;
        ArrayList<Integer> callLogIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null number skips the query, which leaves callLogIds empty and turns the delete
            // loop into a no-op. Ids are collected newest first.
            cursor = number == null ? null : DatabaseHandles.readableDatabase.rawQuery("select * from log where number = ? order by _id desc",
                    new String[]{number});
            // An empty cursor fails both the getCount check and moveToFirst, so nothing is added.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    callLogIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        Timber.e(Integer.toString(callLogIds.size()));
        // Rows are deleted one id at a time. A return of 0 for a row is silently skipped.
        for (int i = 0; i < callLogIds.size(); i++) {
            if (CallLogDao.deleteCallLogById(callLogIds.get(i)) > 0) {
                Timber.e("deleted in contact detail");
            }
        }
        // The history is cleared only when this returns a positive value. The same value is later
        // passed to MessageInserter.
        long conversationID = MessageQueries.newestMessageDate(activity.number);
        AppLog.log(Long.toString(conversationID));
        if (conversationID > 0) {
            // The follow-up deletes, the insert and the restart run only if MessageDao removed at
            // least one row. A contact with no stored messages gets the failure toast.
            if (MessageDao.deleteMessagesByNumber(activity.number) > 0) {
                MessageDatabase.getInstance(activity).deleteMessagesByNumber(activity.number);
                MessageInserter.insertMessage(activity.number, conversationID);
                ChatRepository.clearChatHistory(activity.number);

                AppLog.showMessage(activity.getString(R.string.successful));
                Intent in = new Intent(activity, DashboardActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the existing task, so the detail screen
                // cannot be reached with back.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(in);
            } else {
                AppLog.error("deletion failed");
                AppLog.showMessage(activity.getString(R.string.failed));
            }
        } else {
            AppLog.error("clear chat failed...");
        }
        dialog.dismiss();
    }
}
