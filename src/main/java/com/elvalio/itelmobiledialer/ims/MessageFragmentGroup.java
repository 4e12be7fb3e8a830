/*
 * Runs one group or broadcast-list chat screen. onCreate settles the group id, creating the group
 * and sending its name and members to the switch when only numbers were given. onCreateView wires
 * a two-line message list, fed by loader 2, and a send button that calls sendMessage. Commands go
 * out as local broadcasts on dialerguiintent, one String[] under each command key. The static
 * isOpen, resumed and currentGroupId fields tell other code whether this screen is shown, whether
 * it is in front, and which group it shows; they follow onCreateView/onDestroyView and
 * onResume/onPause.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.babilonm.app.R;

import java.util.ArrayList;
import java.util.List;

import app.prefs.UserPrefs;
import app.ui.CursorAsyncLoader;
import broadcast.LocalBroadcaster;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;
import messaging.MessageDatabase;
import messaging.MessageEntry;

/**
 * A group or broadcast-list chat: its messages and an input. A group text goes to the switch once
 * for all members; a broadcast list sends each member a copy of its own, and the list keeps one row
 * of it. Made from numbers, the group is created here and named and filled at the switch.
 */
public class MessageFragmentGroup extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static boolean isOpen = false;
    public static boolean resumed = false;
    public static String currentGroupId;

    public EmojiconEditText messageInput;
    public ArrayList<String> pendingFiles = null;
    public String groupId;
    public boolean isBroadcast;
    private SimpleCursorAdapter adapter;

    /**
     * Arguments for an existing group; passing true for isBroadcast skips the database flag check
     * in onCreate.
     */
    public static MessageFragmentGroup createForGroup(String groupId, boolean isBroadcast) {
        MessageFragmentGroup fragment = new MessageFragmentGroup();
        Bundle args = new Bundle();
        args.putString("GroupID", groupId);
        args.putBoolean("KEY_IS_BROADCAST_GROUP", isBroadcast);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Arguments for a new group; without a GroupID, onCreate creates the group from these.
     */
    public static MessageFragmentGroup createWithNumbers(String groupName, ArrayList<String> numbers) {
        MessageFragmentGroup fragment = new MessageFragmentGroup();
        Bundle args = new Bundle();
        args.putString("GROUP_NAME", groupName);
        args.putStringArrayList("SELECTED_NUMBERS", numbers);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Packs the values as one String[] extra under the key; for example, command("addgroupmember",
     * id, "555", "1") puts {id, "555", "1"} under addgroupmember.
     */
    private void command(String key, String... values) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, values);
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        MessageDatabase db = MessageDatabase.getInstance(getActivity());
        groupId = args.getString("GroupID");
        // && binds before ||, so the database flag is read only when the argument is false and a
        // group id exists.
        isBroadcast = args.getBoolean("KEY_IS_BROADCAST_GROUP") || groupId != null && db.getBroadcastGroupFlag(groupId) == 1;
        if (groupId == null) {
            String name = args.getString("GROUP_NAME");
            List<String> numbers = args.getStringArrayList("SELECTED_NUMBERS");
            String me = UserPrefs.getUsername();
            // The new id is the own username followed by the current millisecond time; for
            // example, user 100 at time 5000 gives 1005000.
            groupId = me + System.currentTimeMillis();
            db.createGroup(groupId, name, me, me, 1, "", 0);
            // Writing the id back into the arguments lets a recreated fragment find GroupID and
            // not create the group a second time.
            args.putString("GroupID", groupId);
            // Members are stored separated by semicolons with the own number first, for example
            // 100;111;222.
            db.updateGroupNumber(groupId, me + ";" + TextUtils.join(";", numbers));
            // The switch is told the name first, then each member is added with a command of its
            // own.
            command("changegroupname", groupId, name, "1");
            for (String number : numbers) command("addgroupmember", groupId, number, "1");
        }
        // Set for every open group, new or existing, before its notifications are cleared.
        currentGroupId = groupId;
        db.clearGroupNotifications(groupId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title drops the multicast=1 marker that a broadcast list carries in its stored name.
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_message_group, container, false);
        ((TextView) root.findViewById(R.id.tvChatPersonName)).setText(
                MessageDatabase.getInstance(getActivity()).getGroupName(groupId).replace("multicast=1", "").trim());
        // Each row shows the sender number above the text; the cursor is null until the loader
        // delivers one.
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"number", "messagecontent"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = root.findViewById(R.id.message_list);
        list.setAdapter(adapter);
        // a long press on a message shows which members have it and who has seen it
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            Cursor row = (Cursor) adapter.getItem(position);
            // The callerid column identifies the message for the status screen.
            startActivity(new Intent(getActivity(), MessageStatusDetailsActivityGroup.class).putExtra("KEY_GROUP_ID", groupId)
                    .putExtra("KEY_CALL_ID", row.getString(row.getColumnIndex("callerid"))));
            return true;
        });
        messageInput = root.findViewById(R.id.newMessage);
        ((Button) root.findViewById(R.id.ic_im_send_or_audio_record)).setOnClickListener(v -> sendMessage());
        // Loader 2 is destroyed again in onDestroyView; this fragment is the callback.
        getLoaderManager().initLoader(2, null, this);
        isOpen = true;
        return root;
    }

    /** Blank text is not sent. */
    public void sendMessage() {
        String text = messageInput.getText().toString();
        // The trim is only for this check; the text goes out as typed, outer spaces included.
        if (text.trim().isEmpty()) return;
        if (isBroadcast) {
            MessageDatabase db = MessageDatabase.getInstance(getActivity());
            // Empty entries in the member list and the own number are skipped, so each other
            // member gets exactly one outgoingmessage.
            for (String number : db.getGroupNumbers(groupId)) {
                if (!number.isEmpty() && !number.equals(UserPrefs.getUsername())) command("outgoingmessage", number, text, "1", "1");
            }
            MessageEntry entry = new MessageEntry();
            entry.groupId = groupId;
            entry.number = UserPrefs.getUsername();
            entry.content = text;
            // The caller id is the group id plus the send time, so it differs for each millisecond
            // within a group.
            entry.callerId = groupId + System.currentTimeMillis();
            entry.time = System.currentTimeMillis();
            db.createGroupMessageLog(entry);
        } else {
            // A group text is a single command carrying the group id.
            command("outgoinggroupmessage", groupId, text, "1");
        }
        // The input is cleared only after sending, so a blank input that returned early above
        // keeps its content.
        messageInput.setText("");
    }

    public final boolean onBackPressed() {
        return true;
    }

    /** Codes 0 (emoji text) and 2, 5, 7 (text) fill or go as text; files are not sent to groups here. */
    public final void onOptionSelected(int type, String value) {
        // Emoji text is added at the end of the input and is not sent.
        if (type == 0) {
            messageInput.append(value);
        } else if (type == 2 || type == 5 || type == 7) {
            // setText replaces anything already typed before the option's text is sent.
            messageInput.setText(value);
            sendMessage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        isOpen = false;
        // Destroying the loader with the view means a new view starts a fresh load.
        getLoaderManager().destroyLoader(2);
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorAsyncLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = MessageDatabase.getInstance(getContext()).getGroupMessages(groupId, 500);
                // A null cursor is passed on without an observer, and the list then stays empty.
                if (cursor != null) registerContentObserver(cursor, MessageDatabase.groupMessageUri);
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader manages the cursors it delivers.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the reference before the loader closes its cursor keeps the list from reading a
        // closed cursor.
        adapter.swapCursor(null);
    }
}
