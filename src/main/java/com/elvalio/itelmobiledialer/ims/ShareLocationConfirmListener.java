/*
 * Records that location sharing was granted to the chat's number, then opens the location screen
 * to send to that number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import messaging.MessageDatabase;

/**
 * Grants the chat partner one's location for 24 hours: the grant time is stored (read back by
 * LocationShareGrants.grantedTime) and the location screen sends it now.
 */
public final class ShareLocationConfirmListener implements DialogInterface.OnClickListener {
    private final MessageFragment.MessageListAdapter.MessageViewHolder holder;

    public ShareLocationConfirmListener(MessageFragment.MessageListAdapter.MessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ContentValues values = new ContentValues();
        values.put("number", MessageFragment.phoneNumber);
        values.put("location_request_expire_time", System.currentTimeMillis());
        // The stored value is the current time, the moment of the grant. CONFLICT_REPLACE replaces
        // the existing row on a conflict, so repeated grants do not fail.
        MessageDatabase.getInstance(holder.fragment.getActivity()).writeDb.insertWithOnConflict("location_request_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The screen receives the same number as KEY_LOCATION_RECEIVER.
        Intent intent = new Intent(holder.fragment.getActivity(), LocationSendActivity.class);
        intent.putExtra("KEY_LOCATION_RECEIVER", MessageFragment.phoneNumber);
        holder.fragment.startActivity(intent);
    }
}
