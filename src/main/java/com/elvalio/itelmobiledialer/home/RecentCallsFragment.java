/*
 * Shows the recent-calls list. A loader with id 0 runs MessageDatabase.searchCallLogs with the
 * current searchQuery in the background, and onLoadFinished hands the cursor to CallLogAdapter,
 * which binds one row per cursor position and toggles the empty-list placeholder. The row and
 * dialog listeners in this package read and change the fragment's public fields (isSelectionMode,
 * selectedIds, selectedNumbers, selectionHandler, snackbar, adapter), so these fields are shared
 * state. The host activity must implement both Controllable and ControlListener. A new query
 * restarts the loader, and a visibility change clears the selection, resets the search or zeroes
 * the missed-call count.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import contract.ControlListener;
import contract.FilterableFragment;
import androidx.core.content.ContextCompat;
import com.babilonm.app.R;
import com.google.android.gms.internal.drive.CallLogFormat;
import com.google.android.material.snackbar.Snackbar;
import com.elvalio.itelmobiledialer.ims.ChatListFragment;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.model.CallLogSingleEntry;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.testunit.TestType;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.StickyHeaderAdapter;
import com.elvalio.itelmobiledialer.xdatabase.AppContentUris;
import messaging.MessageDatabase;
import app.ui.CursorAsyncLoader;
import notifications.NotificationHelper;
import app.prefs.DataCache;
import app.prefs.Prefs;
import app.prefs.UserPrefs;
import presence.PresenceResolver;
import testing.TestEventTracker;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import timber.log.Timber;

public class RecentCallsFragment extends Fragment implements
    LoaderManager.LoaderCallbacks, Controllable, FilterableFragment {

    /**
     * Host activity, cast in onCreateView; resetToBalanceView asks it to switch the screen mode.
     */
    public Controllable controller;
    public CallLogAdapter adapter;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public LinearLayout emptyListHolder;
    public FrameLayout keyPadHolder;
    /**
     * Read by CallLogItemClickListener to choose between toggling selection and opening details;
     * setUserVisibleHint sets it back to false when it drops a pending selection.
     */
    public boolean isSelectionMode = false;
    public ControlListener selectionHandler;
    /**
     * Registered in onCreateView and unregistered in onDestroyView. A broadcast whose "done" extra
     * equals "done" redraws the rows from the current cursor without reloading it.
     */
    public BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String done = intent.getStringExtra("done");
            if (done != null && done.equals("done")) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    public Snackbar snackbar;
    /**
     * Empty means no filter; it is passed to searchCallLogs and is used to bold the first match in
     * row names.
     */
    public String searchQuery = "";
    /**
     * Numbers as strings, whose call logs the bulk delete removes; selectedIds instead holds row
     * ids as Integers.
     */
    public HashSet<String> selectedNumbers = new HashSet<>();
    public ArrayList<Integer> selectedIds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View userView = inflater.inflate(R.layout.fragment_recent_calls, container, false);

        // Both casts throw ClassCastException if the activity lacks either interface.
        controller = (Controllable) getActivity();
        selectionHandler = (ControlListener) getActivity();

        recyclerView = userView.findViewById(R.id.recent_list);
        emptyListHolder = userView.findViewById(R.id.llEmptyListHolder);

        TextView empty_text = userView.findViewById(R.id.tvEmptyListDescription);
        ImageView empty_icon = userView.findViewById(R.id.ivEmptyListIcon);
        empty_icon.setImageResource(R.drawable.no_call_yet);
        empty_text.setText(getString(R.string.noRecentCall));
        ImageView imageEmptyList = userView.findViewById(R.id.ivEmptyListIcon);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CallLogAdapter();
        recyclerView.setAdapter(adapter);

        userView.setFocusableInTouchMode(true);
        userView.requestFocus();
        // Returning false consumes no key, so every key event falls through to the default
        // handling.
        userView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        // The placeholder stays shown until a load delivers rows; getItemCount hides it once the
        // cursor has any.
        emptyListHolder.setVisibility(View.VISIBLE);
        emptyListHolder.invalidate();
        // restartLoader drops any existing loader 0, so a recreated view always reloads with the
        // current searchQuery.
        getLoaderManager().restartLoader(0, null, this);

        keyPadHolder = userView.findViewById(R.id.keyPadHolder);

        LocalBroadcastManager
            .getInstance(getActivity())
            .registerReceiver(messageReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));

        return userView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a recreated view registers the receiver
        // once again instead of twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        getLoaderManager().destroyLoader(0);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only id 0 is supported; any other id yields null.
        switch (id) {
            case 0:
                TestEventTracker.track(TestType.CALL_LOG_LOADER);
                return new CursorAsyncLoader(getActivity()) {
                    @Override
                    public Cursor loadInBackground() {
                        Timber.d("Data load started");

                        Cursor mCursor = null;
                        try {
                            try {
                                // A SQLException is swallowed and leaves mCursor null, which the
                                // adapter shows as an empty list.
                                mCursor = MessageDatabase.getInstance(getContext()).searchCallLogs(searchQuery);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            if (mCursor != null) {
                                // Ties the cursor to AppContentUris.callLogUri through the
                                // loader's registerContentObserver; this is skipped when the query
                                // gave no cursor.
                                registerContentObserver(mCursor, AppContentUris.callLogUri);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return mCursor;
                    }
                };

            default:
                return null;
        }
    }

    @Override
    public void onQueryChanged(String query) {
        // Stored first so that the restarted loader reads the new query. Without an attached
        // activity only the field changes, and the next onCreateView load uses it.
        this.searchQuery = query;
        if (getActivity() != null) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        // Replaces the adapter's cursor; a null cursor makes getItemCount return 0 and show the
        // placeholder.
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Timber.d("isVisibleToUser: " + isVisibleToUser);
        // Only set while resumed; a hint that arrives before onResume is covered there, because
        // onResume reads getUserVisibleHint itself.
        if (isResumed()) MessageDatabase.isScreenResumed = isVisibleToUser;

        if (!isVisibleToUser) {
            if (snackbar != null) {
                if (snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        }

        // Any pending selection is dropped when visibility changes in either direction.
        if (selectedIds.size() > 0) {
            selectedIds.clear();
            isSelectionMode = false;
            Timber.e("fragment on uservisible hint " + Integer.toString(ChatListFragment.selectedItems.size()));
        }

        // isVisible is false until the view is attached and shown, so these steps are skipped for
        // hints that arrive before the view exists.
        if (isVisible()) {
            if (!isVisibleToUser) {
                // Leaving the tab clears a non-empty search and reloads the full list, so the tab
                // reopens unfiltered.
                if (!searchQuery.equals("")) {
                    searchQuery = "";
                    getLoaderManager().restartLoader(0, null, this);
                }
            } else {
                // Coming into view counts missed calls as seen: the stored count is zeroed and the
                // notification count is cleared.
                Prefs.putInt("KEY_MISSED_CALL_COUNT", 0);
                NotificationHelper.clearMissedCount();
            }
        }

    }

    @Override
    public void onControlRequest(ControlRequestType requestType) {
        // DELETE_CONTENT only opens the dialog when selectedNumbers is non-empty; with 3 numbers,
        // for example, the message asks to remove 3 entries. CANCEL_SELECTION skips the dialog and
        // resets at once.
        if (requestType == ControlRequestType.DELETE_CONTENT) {
            if (selectedNumbers.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Remove Call Log");
                builder.setMessage("Are you sure you want to remove " + selectedNumbers.size() + " history from call logs?");

                builder.setPositiveButton("Yes", new DeleteConfirmListener(this));
                builder.setNegativeButton("Never Mind", new DeleteCancelListener(this));

                // Backing out of the dialog goes to CancelRefreshListener, not to the negative
                // button's listener.
                builder.setOnCancelListener(new CancelRefreshListener(this));
                AlertDialog confirmDialog = builder.create();
                confirmDialog.show();
            }
        } else if (requestType == ControlRequestType.CANCEL_SELECTION) {
            resetToBalanceView();
        }
    }

    /**
     * Shared last step of the confirm, cancel and cancel-selection paths: it switches the host's
     * mode, then redraws the rows if the adapter exists.
     */
    public void resetToBalanceView() {
        controller.onControlRequest(Controllable.ControlRequestType.CHANGE_GUI_TO_BALANCE_VIEW_MODE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        setHasOptionsMenu(true);
        super.onResume();
        // the pager resumes every tab: the calls are on screen only while their tab is shown
        MessageDatabase.isScreenResumed = getUserVisibleHint();
        // No selection survives a resume; the redraw below removes any stale overlays.
        selectedIds.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        Timber.d("onPause");
        // Cleared on pause so that the database no longer treats the calls as on screen.
        MessageDatabase.isScreenResumed = false;
        super.onPause();
    }

    /**
     * Binds rows straight from the cursor that onLoadFinished supplies, using one view type.
     * remove asks for confirmation before deleting a single row by its _id.
     */
    public class CallLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderAdapter {
        public Cursor cursor = null;

        @Override
        public int getItemCount() {
            // Counting also toggles the placeholder, so each count the RecyclerView requests keeps
            // the placeholder in step with the data.
            if (cursor == null || cursor.getCount() == 0) {

                emptyListHolder.setVisibility(View.VISIBLE);
                emptyListHolder.invalidate();

                return 0;
            } else {

                emptyListHolder.setVisibility(View.GONE);

                return cursor.getCount();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recent, parent, false);
            return new ContactListItem(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {
            final ContactListItem holder = (ContactListItem) baseHolder;
            // Every bind moves the shared cursor, and it must point at this position before
            // CallLogSingleEntry reads the row.
            cursor.moveToPosition(position);
            CallLogSingleEntry entry = new CallLogSingleEntry(cursor);

            String callerNumberOrName = entry.name != null ? entry.name : entry.number;
            // Highlighting needs at least one non-whitespace character; a query of two spaces, for
            // example, shows the plain name.
            if (!TextUtils.isEmpty(searchQuery) && searchQuery.trim().length() >= 1) {
                SpannableString str = com.google.android.gms.measurement.internal.SearchHighlight.boldFirstMatch(callerNumberOrName, searchQuery);
                holder.nameText.setText(str);
            } else {
                holder.nameText.setText(callerNumberOrName);
            }

            // The overlay marks rows whose id is in selectedIds; others hide it, which resets
            // reused holders.
            if (selectedIds.contains(entry.id)) {
                holder.overlayView.setVisibility(View.VISIBLE);
            } else {
                holder.overlayView.setVisibility(View.GONE);
            }

            // The profile picture is looked up by the number normalised with the user's country
            // code, falling back to the entry's own image path. The chosen path is also passed on
            // to the detail screen.
            String number = NetworkUtil.getProcessedNumber(entry.number, UserPrefs.getCountryCode());
            String contactImagePath;
            if (FileTransferTask.profilePictureExists(getFragment().getActivity(), number)) {
                contactImagePath = FileTransferTask.getProfilePictureFile(getFragment().getActivity(), number).getAbsolutePath();
            } else {
                contactImagePath = entry.imagePath;
            }
            ImageUtil.loadImage(
                getFragment().getActivity(),
                contactImagePath,
                holder.contactImageView);

            // Listeners are rebuilt on each bind so that they capture this row's entry, since
            // holders are reused.
            holder.mainContent.setOnClickListener(new CallLogItemClickListener(holder, entry, contactImagePath));
            holder.mainContent.setOnLongClickListener(new CallLogLongClickListener(holder, entry));
            holder.contactImageView.setOnClickListener(new CallLogContactClickListener(holder, entry));

            // calls from today show the time of day, older calls show the date
            long callTime = entry.time;
            // The same day is judged by equal default-locale date strings, and times use a 24-hour
            // clock: a call today at 14:05 shows "14:05", and one from yesterday shows its
            // formatted date.
            Format dateFormat = DateFormat.getDateInstance();
            String todayText = dateFormat.format(System.currentTimeMillis());
            String callDateText = dateFormat.format(callTime);
            holder.callTimeText.setText(String.format("%s",
                todayText.equals(callDateText)
                    ? new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(callTime)
                    : callDateText));

            // callLogType 1, 0 and 2 select the incoming, outgoing and missed icon, label and
            // colour. Any other value leaves what a reused holder showed before.
            if (entry.callLogType == 1) {
                holder.callTypeIcon.setImageResource(R.drawable.incoming_babilon);
                holder.nameText.setTextColor(ContextCompat.getColor(getFragment().getActivity(), R.color.appBlack));
                holder.callTypeText.setText(R.string.incoming_call_lower_case);
            } else if (entry.callLogType == 0) {
                holder.callTypeIcon.setImageResource(R.drawable.outgoing_babilon);
                holder.nameText.setTextColor(ContextCompat.getColor(getFragment().getActivity(), R.color.appBlack));
                holder.callTypeText.setText(R.string.outgoing_call_lower_case);
            } else if (entry.callLogType == 2) {
                holder.callTypeIcon.setImageResource(R.drawable.missed_babilon);
                holder.nameText.setTextColor(ContextCompat.getColor(getFragment().getActivity(), R.color.accent));
                holder.callTypeText.setText(R.string.missed_call_lower);
            }

            // callDuration is in milliseconds, shown as mm:ss
            StringBuilder durationText = new StringBuilder("");
            // Worked example: 125000 ms gives 125 s, which becomes minutes "02:" and seconds "05",
            // so the text is "02:05min"; 45000 ms gives "00:45min". Minutes of 100 or more print
            // with three digits.
            long seconds = entry.callDuration / 1000L;
            if (seconds >= 60L) {
                long minutes = seconds / 60L;
                if (minutes < 10L) {
                    durationText.append('0');
                }
                durationText.append(minutes);
                durationText.append(":");
                seconds %= 60L;
            } else {
                durationText.append("00");
                durationText.append(":");
            }
            if (seconds > 0L && seconds < 10L) {
                durationText.append('0');
                durationText.append(seconds);
            } else if (seconds == 0L) {
                durationText.append("00");
            } else {
                durationText.append(seconds);
            }
            holder.callDurationText.setText(durationText.append("min"));

            // callType 1 gets the out-call icon; any other callType shows the video or the audio
            // icon, chosen by isVideoCall.
            if (entry.callType == 1) {
                holder.callDirectionIcon.setImageResource(R.drawable.ic_small_salam_out_call);
            } else {
                if (entry.isVideoCall) {
                    holder.callDirectionIcon.setImageResource(R.drawable.ic_free_video_call);
                } else {
                    holder.callDirectionIcon.setImageResource(R.drawable.ic_free_call);
                }
            }

            // Numbers in DataCache.keySet, checked with the raw number, get only the unblock
            // button and no presence icon.
            if (DataCache.keySet.contains(entry.number)) {
                // contact is blocked show Unblock button only
                holder.unregisteredPaidCallLayout.setVisibility(View.GONE);
                holder.audioCallButton.setVisibility(View.GONE);
                holder.videoCallButton.setVisibility(View.GONE);
                holder.salamOutCallButton.setVisibility(View.GONE);
                holder.unblockButton.setVisibility(View.VISIBLE);
                holder.unblockButton.setOnClickListener(new NumberActionClickListener(holder, entry.number));
                holder.onlineStatusIcon.setVisibility(View.GONE);
            } else {
                // if contact is not blocked then show others
                holder.unblockButton.setVisibility(View.GONE);
                String contact_number = entry.number;

                // Membership in nameMap is checked with the processed number: members get the
                // audio and video buttons, all others get the paid-call layout.
                String modifiedNumberToBeCalled = NetworkUtil.getProcessedNumber(contact_number, UserPrefs.getCountryCode());
                if (DataCache.nameMap.containsKey(modifiedNumberToBeCalled)) {
                    holder.unregisteredPaidCallLayout.setVisibility(View.GONE);
                    holder.audioCallButton.setVisibility(View.VISIBLE);
                    holder.videoCallButton.setVisibility(View.VISIBLE);
                    holder.salamOutCallButton.setVisibility(View.GONE);
                    holder.audioCallButton.setOnClickListener(new NumberClickListener(holder, contact_number));
                    holder.videoCallButton.setOnClickListener(new CallOptionsClickListener(holder, modifiedNumberToBeCalled));
                } else {
                    holder.unregisteredPaidCallLayout.setVisibility(View.VISIBLE);
                    holder.audioCallButton.setVisibility(View.GONE);
                    holder.videoCallButton.setVisibility(View.GONE);
                    holder.salamOutCallButton.setVisibility(View.VISIBLE);
                    holder.unregisteredPaidCallLayout.setOnClickListener(new CallClickListener(holder, contact_number));

                }

                // Presence is looked up with the raw entry.number; a status outside the four cases
                // leaves the previous background in place.
                if (DataCache.nameMap.containsKey(entry.number)) {
                    holder.onlineStatusIcon.setVisibility(View.VISIBLE);
                    switch (PresenceResolver.getStatus(entry.number)) {
                        case Online:
                            holder.onlineStatusIcon.setBackgroundResource(R.drawable.online_circle_border);
                            break;
                        case Away:
                            holder.onlineStatusIcon.setBackgroundResource(R.drawable.away_circle_border);
                            break;
                        case Busy:
                            holder.onlineStatusIcon.setBackgroundResource(R.drawable.busy_circle_border);
                            break;
                        case Offline:
                            holder.onlineStatusIcon.setBackgroundResource(R.drawable.offline_circle_border);
                            break;
                        default:
                            break;
                    }
                } else {
                    holder.onlineStatusIcon.setVisibility(View.GONE);
                }
            }

            RecentCallsFragment f = getFragment();
            if (f.isSelectionMode) {
                holder.selectCheckBox.setVisibility(View.GONE);
            } else {
                holder.selectCheckBox.setVisibility(View.GONE);
            }

            if (f.selectedNumbers.contains(entry.id + "")) {
                holder.selectCheckBox.setChecked(true);
            } else {
                holder.selectCheckBox.setChecked(false);
            }

            // The first row always gets a header. A later row compares its day string with the
            // previous row's "date" column and then moves back, for example 09:00 and 18:00 on the
            // same day give no header.
            boolean addHeader = true;
            if (position != 0) {
                long pivotDate = cursor.getLong(cursor.getColumnIndex("date")); // save pivot row's date time
                int currentPosition = cursor.getPosition();
                long previousRowDate = 0;

                // If moveToPrevious fails, previousRowDate stays 0, which formats as an epoch-era
                // day, so a header is kept for any recent date.
                if (cursor.moveToPrevious()) {
                    previousRowDate = cursor.getLong(cursor.getColumnIndex("date"));
                    cursor.moveToPosition(currentPosition); // return to pivot position
                }

                DateFormat df = DateFormat.getDateInstance();
                String pivotDateString = df.format(pivotDate);
                String previousRowDateString = df.format(previousRowDate);
                if (pivotDateString.equals(previousRowDateString)) {
                    addHeader = false;
                }
            }

            if (addHeader) {
                holder.sectionDateText.setVisibility(View.VISIBLE);
                holder.sectionDateText.setText(CallLogFormat.formatDay(entry.time));
            } else {
                holder.sectionDateText.setVisibility(View.GONE);
            }

            // the section date is always hidden
            holder.sectionDateText.setVisibility(View.GONE);
        }

        /**
         * Exposes the outer fragment to the holders and to the click listeners built around them.
         */
        public RecentCallsFragment getFragment() {
            return RecentCallsFragment.this;
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type, so every holder is a ContactListItem and the cast in
            // onBindViewHolder holds.
            return 0;
        }

        /**
         * Reads _id at position before showing the dialog, so the id stays fixed even if the
         * cursor later moves. "Yes" deletes by that id, while "Never Mind" and backing out only
         * redraw.
         */
        @Override
        public void remove(final int position) {
            cursor.moveToPosition(position);
            final String id = cursor.getString(cursor.getColumnIndex("_id"));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Call Log");
            builder.setMessage("Are you sure you want to delete this from call log?");

            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int sumthin) {
                    MessageDatabase.getInstance(getActivity()).deleteCallLogs(id);
                    notifyDataSetChanged();
                    dlg.dismiss();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int sumthin) {
                    notifyDataSetChanged();
                    dlg.dismiss();
                }
            };

            builder.setPositiveButton("Yes", okListener);
            builder.setNegativeButton("Never Mind", cancelListener);

            DialogInterface.OnCancelListener cancelListener2 = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    adapter.notifyDataSetChanged();
                }
            };

            builder.setOnCancelListener(cancelListener2);
            AlertDialog confirmDialog = builder.create();
            confirmDialog.show();
        }

        /**
         * Holds the row's views, found once at construction, plus the adapter that created it,
         * which click listeners use to reach the fragment.
         */
        public class ContactListItem extends RecyclerView.ViewHolder {
            final CallLogAdapter adapter;
            public LinearLayout mainContent;
            public TextView sectionDateText;
            public ImageView contactImageView;
            public TextView nameText, callTimeText, callDurationText;
            public ImageView onlineStatusIcon, callTypeIcon, callDirectionIcon;
            public CheckBox selectCheckBox;
            public RelativeLayout unregisteredPaidCallLayout;
            public ImageView audioCallButton, videoCallButton, salamOutCallButton;
            public Button unblockButton;
            public TextView callTypeText;
            public View overlayView;

            public ContactListItem(View v) {
                super(v);
                this.adapter = CallLogAdapter.this;
                mainContent = v.findViewById(R.id.main_content);
                sectionDateText = v.findViewById(R.id.tvSectionDate);

                contactImageView = v.findViewById(R.id.ivPhoneContactImage);
                nameText = v.findViewById(R.id.tvNameOfQuotee);
                callTypeIcon = (ImageView) v.findViewById(R.id.iv_call_log_type);
                callDirectionIcon = (ImageView) v.findViewById(R.id.ivCallType);
                callTimeText = (TextView) v.findViewById(R.id.tvCallTime);
                callDurationText = (TextView) v.findViewById(R.id.tvCallDescription);

                onlineStatusIcon = v.findViewById(R.id.onlineStatus);

                selectCheckBox = v.findViewById(R.id.cbMarkIt);

                unregisteredPaidCallLayout = v.findViewById(R.id.rl_unregistered_paid_call);
                audioCallButton = v.findViewById(R.id.ivAudioCall);
                videoCallButton = (ImageView) v.findViewById(R.id.ivVideoCall);
                salamOutCallButton = (ImageView) v.findViewById(R.id.ivSalamOutCall);
                unblockButton = v.findViewById(R.id.bUnblock);

                callTypeText = v.findViewById(R.id.tvCallType);
                overlayView = v.findViewById(R.id.overlay);
            }
        }

    }
}
