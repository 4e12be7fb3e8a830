/*
 * Shows who has seen a message and who has only received it, as two lists built from status rows
 * for one call id, under a message bubble fragment for the same id. onCreate reads the ids, builds
 * both lists once and registers a local broadcast receiver that reloads them when status data
 * changes. loadStatusEntries fills the two shared entry lists and refreshLists wraps them in fresh
 * adapters. The seen list lets the user expand one row at a time through the static
 * selectedPosition, which getView reads to decide which time fields to show.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import broadcast.LocalBroadcaster;
import app.prefs.DataCache;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.AppStrings;
import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.google.android.gms.internal.firebase_auth_api.MessageStatusQueries;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class MessageStatusDetailsActivityGroup extends BaseActivity {
    // Position of the expanded row in the seen list, -1 when none is expanded
    public static int selectedPosition = -1;
    /**
     * Created in onCreate with an English locale; formatTimestamp reads it, so no row may be
     * formatted before onCreate has run.
     */
    public SimpleDateFormat dateFormat;
    /**
     * Holds recipients with a nonzero seen time; cleared and refilled by loadStatusEntries and
     * shown by the SEEN adapter.
     */
    public final ArrayList<StatusEntry> seenEntries = new ArrayList<>();
    /**
     * Holds recipients that have a delivery time but no seen time; the two lists never share a
     * cursor row.
     */
    public final ArrayList<StatusEntry> deliveredEntries = new ArrayList<>();
    public String callId;
    public ListView seenListView;
    public ListView deliveredListView;
    /**
     * Reacts only to broadcasts that carry the SEEN_DELIVERED_STATUS_UPDATED extra, so other
     * broadcasts on the same action leave the lists alone.
     */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("SEEN_DELIVERED_STATUS_UPDATED")) {
                loadStatusEntries();
                refreshLists();
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_message_status_details_activity_layout);
        // The static field outlives the activity, so it is reset here to keep an earlier screen's
        // expanded row from carrying over.
        selectedPosition = -1;
        dateFormat = new SimpleDateFormat("dd MMMM, yyyy HH:mm", Locale.ENGLISH);
        // Both extras must be present and non-empty; otherwise finish() is requested, but the rest
        // of onCreate still runs.
        if (getIntent().hasExtra("KEY_CALL_ID") && getIntent().hasExtra("KEY_GROUP_ID")) {
            callId = getIntent().getStringExtra("KEY_CALL_ID");
            String groupId = getIntent().getStringExtra("KEY_GROUP_ID");
            if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(groupId)) {
                finish();
            }
        } else {
            finish();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.back_s);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.messageInfo));
        }

        seenListView = findViewById(R.id.lvSeen);
        deliveredListView = findViewById(R.id.lvDelivered);

        // The list views must be found before this call, since refreshLists sets adapters on them.
        loadStatusEntries();
        refreshLists();

        // Registered after the first load so an update reloads data that already exists; onDestroy
        // unregisters it on the same application-context broadcaster.
        IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.xdatabase");
        LocalBroadcaster.getInstance(this.getApplicationContext()).registerReceiver(this.statusReceiver, intentFilter);

        FragmentManager fragmentManager = getSupportFragmentManager();
        String fid = callId;
        Bundle data = new Bundle();
        data.putString("KEY_CALL_ID", fid);
        Fragment fmg = new MessageBubbleFragment();
        fmg.setArguments(data);
        // On recreation the fragment manager restores the earlier bubble fragment, so adding
        // another would stack a second copy in the holder.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.messageBubbleHolder, fmg).commit();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        LocalBroadcaster.getInstance(this.getApplicationContext()).unregisterReceiver(this.statusReceiver);
    }

    /**
     * Rebuilds both lists from scratch on each call, so repeated calls from the receiver do not
     * duplicate rows.
     */
    public final void loadStatusEntries() {
        seenEntries.clear();
        deliveredEntries.clear();

        // A null cursor or one with no rows leaves both lists empty and both list views blank.
        Cursor statusEntryCursor = MessageStatusQueries.statusRows(callId);
        if (statusEntryCursor != null && statusEntryCursor.moveToFirst()) {
            // Logging runs before the loop so the cursor is still on its first row when the loop
            // starts.
            AppLog.logCursor(statusEntryCursor);
            do {
                long seenTime = statusEntryCursor.getLong(statusEntryCursor.getColumnIndex("seen_time"));
                long deliveredTime = statusEntryCursor.getLong(statusEntryCursor.getColumnIndex("delivery_time"));
                String number = statusEntryCursor.getString(statusEntryCursor.getColumnIndex("number"));

                // Seen takes priority: a row with seen 5 and delivered 3 goes only to the seen
                // list, keeping both times; seen 0 and delivered 3 goes to the delivered list; a
                // row with both at 0 is dropped.
                if (seenTime != 0) {
                    seenEntries.add(new MessageStatusDetailsActivityGroup.StatusEntry(number, seenTime, deliveredTime));
                } else if (deliveredTime != 0) {
                    deliveredEntries.add(new StatusEntry(number, 0, deliveredTime));
                }
            } while (statusEntryCursor.moveToNext());
        }
        // Closed outside the moveToFirst branch so an empty cursor is released too.
        if (statusEntryCursor != null) {
            statusEntryCursor.close();
        }
    }

    /**
     * New adapters are built on every call instead of notifying the old ones, which also makes
     * visible rows re-read selectedPosition.
     */
    public final void refreshLists() {
        MessageStatusDetailsActivityGroup.StatusAdapter seenAdapter = new MessageStatusDetailsActivityGroup.StatusAdapter(this, seenEntries, MessageStatusDetailsActivityGroup.ListType.SEEN);
        seenListView.setAdapter(seenAdapter);
        seenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping the expanded row collapses it; tapping any other row expands that one
                // and collapses the earlier one, so at most one row is open.
                if (position == MessageStatusDetailsActivityGroup.selectedPosition) {
                    MessageStatusDetailsActivityGroup.selectedPosition = -1;
                } else {
                    MessageStatusDetailsActivityGroup.selectedPosition = position;
                }
                refreshLists();
            }
        });

        // The delivered list gets no click listener, so its rows never expand.
        MessageStatusDetailsActivityGroup.StatusAdapter deliveredAdapter = new MessageStatusDetailsActivityGroup.StatusAdapter(this, deliveredEntries, MessageStatusDetailsActivityGroup.ListType.DELIVERED);
        deliveredListView.setAdapter(deliveredAdapter);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation finishes with the same back animation that onBackPressed uses.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            return true;
        }

        return false;
    }

    /**
     * Chooses which time fields a StatusAdapter row shows.
     */
    public enum ListType {
        SEEN, DELIVERED
    }

    /**
     * Time values are the raw cursor longs; zero means that stage has not been reached, as
     * formatTimestamp shows.
     */
    public final class StatusEntry {
        public final String number;
        public final long seenTime;
        public final long deliveryTime;

        public StatusEntry(String number, long seenTime, long deliveredTime) {
            this.number = number;
            this.seenTime = seenTime;
            this.deliveryTime = deliveredTime;
        }
    }

    /**
     * The context passed in must be an Activity, because the constructor casts it to get the
     * layout inflater.
     */
    public final class StatusAdapter extends ArrayAdapter<MessageStatusDetailsActivityGroup.StatusEntry> {
        public final LayoutInflater inflater;
        public final android.content.Context context;
        public final MessageStatusDetailsActivityGroup.ListType listType;

        public StatusAdapter(android.content.Context context, List<MessageStatusDetailsActivityGroup.StatusEntry> items, MessageStatusDetailsActivityGroup.ListType listType) {
            super(context, 0, items);
            this.context = context;
            this.inflater = ((android.app.Activity) context).getLayoutInflater();
            this.listType = listType;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            MessageStatusDetailsActivityGroup.StatusAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.message_status_details_list_single_item, parent, false);
                holder = new MessageStatusDetailsActivityGroup.StatusAdapter.ViewHolder();
                holder.profilePhoto = convertView.findViewById(R.id.ivProfilePhoto);
                holder.nameOfQuotee = convertView.findViewById(R.id.tvNameOfQuotee);
                holder.readLabel = convertView.findViewById(R.id.tvReadLabel);
                holder.readTime = convertView.findViewById(R.id.tvReadTime);
                holder.deliveredLabel = convertView.findViewById(R.id.tvDeliveredLabel);
                holder.deliveredTime = convertView.findViewById(R.id.tvDeliveredTime);
                convertView.setTag(holder);
            } else {
                holder = (MessageStatusDetailsActivityGroup.StatusAdapter.ViewHolder) convertView.getTag();
            }

            MessageStatusDetailsActivityGroup.StatusEntry item = getItem(position);
            String number;
            String name = "";
            String photo = null;
            // The name falls back to the raw number unless codeMap has that number; the photo
            // comes from ChatNumberLookups first and from labelMap only when that returns null.
            if(item != null) {
                number = item.number;
                name = item.number;
                if (DataCache.codeMap.containsKey(item.number)) {
                    name = DataCache.codeMap.get(item.number);
                }
                photo = ChatNumberLookups.profilePicturePath(this.context, number);
                if (photo == null) {
                    photo = DataCache.labelMap.get(item.number);
                }
            }

            ImageUtil.loadImage(MessageStatusDetailsActivityGroup.this, photo, holder.profilePhoto);
            holder.nameOfQuotee.setText(name);

            // Delivered rows show only the delivery time, since their seen time is always 0.
            if (listType == MessageStatusDetailsActivityGroup.ListType.DELIVERED) {
                holder.readTime.setVisibility(View.GONE);
                holder.readLabel.setVisibility(View.GONE);
                holder.deliveredLabel.setVisibility(View.GONE);
                holder.deliveredTime.setVisibility(View.VISIBLE);
            } else {
                // Seen rows always show the read time; only the selected row also shows the labels
                // and the delivery time.
                if (selectedPosition != -1 && selectedPosition == position) {
                    holder.deliveredTime.setVisibility(View.VISIBLE);
                    holder.readLabel.setVisibility(View.VISIBLE);
                    holder.deliveredLabel.setVisibility(View.VISIBLE);
                    holder.readTime.setVisibility(View.VISIBLE);
                } else {
                    holder.deliveredTime.setVisibility(View.GONE);
                    holder.readLabel.setVisibility(View.GONE);
                    holder.deliveredLabel.setVisibility(View.GONE);
                    holder.readTime.setVisibility(View.VISIBLE);
                }
            }

            // Both texts are set even when hidden, so a recycled view never keeps another row's
            // times.
            if (item != null) {
                holder.readTime.setText(formatTimestamp(MessageStatusDetailsActivityGroup.this, item.seenTime));
                holder.deliveredTime.setText(formatTimestamp(MessageStatusDetailsActivityGroup.this, item.deliveryTime));
            }

            return convertView;
        }

        public final class ViewHolder {
            public ImageView profilePhoto;
            public TextView nameOfQuotee;
            public TextView readLabel;
            public TextView readTime;
            public TextView deliveredLabel;
            public TextView deliveredTime;
        }
    }

    // A zero timestamp means the status has not been reached yet
    public static String formatTimestamp(MessageStatusDetailsActivityGroup group, long timestamp) {
        Objects.requireNonNull(group);
        // A zero timestamp gives the pending string. Any other value is passed as a Long to
        // DateFormat.format, which reads it as epoch milliseconds and prints it in the dd MMMM,
        // yyyy HH:mm pattern.
        return timestamp == 0 ? AppStrings.getString(R.string.pending) : group.dateFormat.format(timestamp);
    }
}
