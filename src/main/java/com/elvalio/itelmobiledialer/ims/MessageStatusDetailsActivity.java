/*
 * Shows when one message, identified by the KEY_CALL_ID extra, was delivered and seen, above a
 * MessageBubbleFragment that gets the same id. The times come from the first row of
 * MessageStatusQueries.statusRows and are read again whenever a local broadcast on the database
 * action carries SEEN_DELIVERED_STATUS_UPDATED. The receiver is registered in onCreate and removed
 * in onDestroy, and the activity finishes at once when the id is missing or empty.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.AppStrings;
import com.google.android.gms.internal.firebase_auth_api.MessageStatusQueries;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import broadcast.LocalBroadcaster;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageStatusDetailsActivity extends BaseActivity
{
    public static final int DEFAULT_FLAG = 0;
    /**
     * Written by loadStatusTimes, so they must be looked up before its first call.
     */
    public TextView seenTimeView, deliveredTimeView;
    /**
     * Non-empty once onCreate passes its checks; the status query and the bubble fragment both use
     * it.
     */
    public String callId;

    public BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if(intent.hasExtra("SEEN_DELIVERED_STATUS_UPDATED"))
                loadStatusTimes();
        }
    };

    @Override
    public final void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_status_detailsactivity_layout);

        if(getIntent().hasExtra("KEY_CALL_ID"))
        {
            callId = getIntent().getStringExtra("KEY_CALL_ID");
            // A null or empty id closes the screen before the toolbar, views or receiver are set
            // up.
            if(TextUtils.isEmpty(callId)) {
                finish();
                return;
            }
        }
        else {
            finish();
            return;
        }

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        if(ab != null)
        {
            ab.setHomeAsUpIndicator(R.drawable.back_s);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.messageInfo));
        }

        seenTimeView = findViewById(R.id.tvSeenTime);
        deliveredTimeView = (TextView) findViewById(R.id.tvDeliveredTime);

        // Runs after the views are found because it writes into them.
        loadStatusTimes();

        IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.xdatabase");
        LocalBroadcaster.getInstance(getApplicationContext()).registerReceiver(statusReceiver, intentFilter);

        FragmentManager fm = getSupportFragmentManager();
        Bundle arguments = new Bundle();
        arguments.putString("KEY_CALL_ID", callId);
        Fragment bubbleFragment = new MessageBubbleFragment();
        bubbleFragment.setArguments(arguments);
        // Added only on first creation; after a restore the FragmentManager brings back the
        // earlier fragment.
        if(savedInstanceState == null)
            fm.beginTransaction().add(R.id.messageBubbleHolder, bubbleFragment).commit();
    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        LocalBroadcaster.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
    }

    public final void loadStatusTimes()
    {
        // Both start at 0, which formatTime shows as the pending string, so a null cursor or an
        // empty result reads as pending for both.
        long seenTime = 0, deliveredTime = 0;

        Cursor cursor = MessageStatusQueries.statusRows(callId);
        if(cursor != null && cursor.moveToFirst())
        {
            seenTime = cursor.getLong(cursor.getColumnIndex("seen_time"));
            deliveredTime = cursor.getLong(cursor.getColumnIndex("delivery_time"));
        }
        // Closed whether or not a row was found.
        if(cursor != null)
            cursor.close();

        String seenTimeString = formatTime(seenTime);
        String deliveredTimeString = formatTime(deliveredTime);

        seenTimeView.setText(seenTimeString);
        deliveredTimeView.setText(deliveredTimeString);
    }

    public final String formatTime(long time)
    {
        // Zero marks a time not yet recorded.
        if(time == 0)
            return AppStrings.getString(R.string.pending);

        // The long is taken as epoch milliseconds and printed in the device time zone as
        // abbreviated month, day and 24-hour time, with English month names whatever the locale.
        return new SimpleDateFormat("MMM dd, HH:mm", Locale.ENGLISH).format(time);

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {

        switch(item.getItemId())
        {
            // The toolbar up arrow closes the screen with the same reverse transition as the back
            // button; other items are reported as not handled.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
                return true;
        }

        return false;
    }
}
