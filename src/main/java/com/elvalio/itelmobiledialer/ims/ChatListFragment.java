/*
 * Shows the dashboard's chat list from a loader that groups the messages table by number and
 * orders the groups by their latest date. Each load copies the cursor into the chats list of
 * {number, content} pairs, and the adapter binds those pairs, showing a cached name where
 * DataCache.codeMap has one. Selection lives in the static selectedItems list. select() toggles a
 * number in that list, recomputes selectionMode, notifies the listener and redraws every row.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.ChatUtil;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;

import java.util.ArrayList;

import app.prefs.DataCache;
import app.ui.CursorAsyncLoader;
import callback.ChatSelectionListener;
import messaging.MessageDatabase;

/**
 * The dashboard's chats tab: one row per number with its last message, newest first. A tap opens
 * the chat; a long press (or a tap while selecting) selects the row for deletion.
 */
public class ChatListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so the selected numbers outlive this fragment instance; selectionMode is recomputed
     * from this list only in select().
     */
    public static ArrayList<String> selectedItems = new ArrayList<>();
    public ChatSelectionListener selectionListener;
    public RecyclerView.Adapter adapter;
    public boolean selectionMode;
    /**
     * Each entry holds the cursor's first two columns, number then message content, and the whole
     * list is refilled on every load.
     */
    private final ArrayList<String[]> chats = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The empty anonymous subclass is needed because RecyclerView.ViewHolder is
                // abstract. Rows use the platform two-line layout: text1 holds the name and text2
                // the last message.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                String number = chats.get(position)[0];
                // A number missing from the cache is shown as the raw number.
                String name = DataCache.codeMap.get(number);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(name != null ? name : number);
                // the last message as the chat shows it: a call row's text, a file's kind
                String text = chats.get(position)[1];
                // Call text keeps only what lies between its <<<{{<<< and >>>}}>>> markers. Any
                // other recognised type except a link shows its enum name, and unknown text and
                // links show unchanged.
                MimeType type = MimeTypeResolver.getMimeType(text);
                if (type == MimeType.Call) text = text.replace("<<<{{<<<", "").replace(">>>}}>>>", "");
                else if (type != MimeType.Unknown && type != MimeType.Link) text = type.name();
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(text);
                // Selected rows are marked through the activated state, so the rebind after
                // select() redraws the highlight.
                holder.itemView.setActivated(selectedItems.contains(number));
                holder.itemView.setOnClickListener(v -> {
                    // While anything is selected, a tap toggles selection instead of opening the
                    // chat; once the last number is deselected, taps open chats again.
                    if (selectionMode) select(number);
                    else ChatUtil.openChat(v.getContext(), number);
                });
                holder.itemView.setOnLongClickListener(v -> {
                    // Returning true consumes the long press, so no click is delivered along with
                    // it.
                    select(number);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return chats.size();
            }
        };
        list.setAdapter(adapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return list;
    }

    private void select(String number) {
        // remove() returns false when the number was not selected, so one call both selects and
        // deselects. For example, selecting A twice leaves the list empty and ends selection mode.
        if (!selectedItems.remove(number)) selectedItems.add(number);
        selectionMode = !selectedItems.isEmpty();
        if (selectionListener != null) selectionListener.toggleChatSelection(number);
        // A full refresh is used because the position of the changed row is not known here.
        adapter.notifyDataSetChanged();
    }

    /** The chats, loaded again whenever the message table changes. */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorAsyncLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                // When MAX is the only aggregate, SQLite takes messagecontent from the row holding
                // the maximum date, so each number brings back its newest text. Rows with mime
                // type Dummy are dropped before grouping.
                Cursor c = MessageDatabase.getInstance(getContext()).readDb.rawQuery("SELECT number, messagecontent, MAX(date) FROM messages"
                        + " WHERE mime_type != 'Dummy' GROUP BY number ORDER BY MAX(date) DESC", null);
                // getCount() makes the query run here, on the loader's background thread, instead
                // of later when the main thread first reads the cursor.
                c.getCount();
                // A change notified on messageUri triggers a new load through this cursor's
                // observer.
                registerContentObserver(c, MessageDatabase.messageUri);
                return c;
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor c) {
        chats.clear();
        // Starting at -1 lets moveToNext visit the first row even if the cursor was read before,
        // and an empty cursor leaves the list empty.
        for (c.moveToPosition(-1); c.moveToNext(); ) chats.add(new String[]{c.getString(0), c.getString(1)});
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }
}
