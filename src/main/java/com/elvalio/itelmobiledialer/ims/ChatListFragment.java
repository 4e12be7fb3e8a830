package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.util.ChatUtil;

import java.util.ArrayList;

import app.prefs.DataCache;
import callback.ChatSelectionListener;
import messaging.MessageDatabase;

/**
 * The dashboard's chats tab: one row per number with its last message, newest first. A tap opens
 * the chat; a long press (or a tap while selecting) selects the row for deletion.
 */
public class ChatListFragment extends Fragment {
    public static ArrayList<String> selectedItems = new ArrayList<>();
    public ChatSelectionListener selectionListener;
    public RecyclerView.Adapter adapter;
    public boolean selectionMode;
    private final ArrayList<String[]> chats = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                String number = chats.get(position)[0];
                String name = DataCache.codeMap.get(number);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(name != null ? name : number);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(chats.get(position)[1]);
                holder.itemView.setActivated(selectedItems.contains(number));
                holder.itemView.setOnClickListener(v -> {
                    if (selectionMode) select(number);
                    else ChatUtil.openChat(v.getContext(), number);
                });
                holder.itemView.setOnLongClickListener(v -> {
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
        return list;
    }

    private void select(String number) {
        if (!selectedItems.remove(number)) selectedItems.add(number);
        selectionMode = !selectedItems.isEmpty();
        if (selectionListener != null) selectionListener.toggleChatSelection(number);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        chats.clear();
        try (Cursor c = MessageDatabase.getInstance(getActivity()).readDb.rawQuery("SELECT number, messagecontent, MAX(date) FROM messages"
                + " WHERE mime_type != 'Dummy' GROUP BY number ORDER BY MAX(date) DESC", null)) {
            while (c.moveToNext()) chats.add(new String[]{c.getString(0), c.getString(1)});
        }
        adapter.notifyDataSetChanged();
    }
}
