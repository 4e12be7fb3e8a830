/*
 * Collects numbers, a name and a text from three fields. create() parses them and picks one of
 * three paths. Every path past the empty-list check ends by opening MessageActivity and finishing
 * this screen's activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.babilonm.app.R;

import java.util.ArrayList;

import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;
import messaging.MessageDatabase;

/**
 * A new message: the numbers (comma separated), a name and a text. One number without a name opens
 * its chat and sends the text there; otherwise the numbers become a group, or a broadcast list
 * when the screen was opened with KEY_IS_BROADCAST_GROUP. Text forwarded from a chat
 * (KEY_FORWARD_TEXT) fills the text.
 */
public class NewMessageFragment extends Fragment {
    private EditText numbersView, nameView, textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_message, container, false);
        numbersView = root.findViewById(R.id.etNumbers);
        nameView = root.findViewById(R.id.etGroupName);
        textView = root.findViewById(R.id.newMessage);
        // A missing extra leaves the text field empty.
        textView.setText(getActivity().getIntent().getStringExtra("KEY_FORWARD_TEXT"));
        root.findViewById(R.id.btnCreate).setOnClickListener(v -> create());
        return root;
    }

    private void create() {
        ArrayList<String> numbers = new ArrayList<>();
        // Commas, semicolons and whitespace all separate numbers; for example, "111, 222;333"
        // gives 111, 222 and 333, and an empty piece from a leading separator is dropped below.
        for (String n : numbersView.getText().toString().split("[,;\\s]+")) {
            if (!n.isEmpty()) numbers.add(n);
        }
        if (numbers.isEmpty()) {
            Toast.makeText(getActivity(), R.string.empty_phone_number_list, Toast.LENGTH_SHORT).show();
            return;
        }
        String name = nameView.getText().toString().trim();
        String text = textView.getText().toString();
        boolean broadcast = getActivity().getIntent().getBooleanExtra("KEY_IS_BROADCAST_GROUP", false);
        Intent chat = new Intent(getActivity(), MessageActivity.class);
        // A name given with a single number makes a group instead of a direct chat.
        if (numbers.size() == 1 && name.isEmpty() && !broadcast) {
            chat.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", numbers.get(0));
            if (!text.trim().isEmpty()) {
                // The direct text goes out as outgoingmessage {number, text, "1"} before the chat
                // opens.
                LocalBroadcaster.getInstance(getActivity()).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                        .putExtra("outgoingmessage", new String[]{numbers.get(0), text, "1"}));
            }
        } else if (broadcast) {
            // The list id is "b" plus the username plus the millisecond time; for example, user
            // 100 at time 5000 gives b1005000.
            String groupId = "b" + UserPrefs.getUsername() + System.currentTimeMillis();
            MessageDatabase db = MessageDatabase.getInstance(getActivity());
            // The " multicast=1" suffix on the name marks a broadcast list, and
            // MessageFragmentGroup strips it for the title.
            db.createGroup(groupId, name + " multicast=1", UserPrefs.getUsername(), UserPrefs.getUsername(), 1, "", 0);
            // Only the picked numbers are stored; unlike a group made in MessageFragmentGroup, the
            // own number is not added first.
            db.updateGroupNumber(groupId, android.text.TextUtils.join(";", numbers));
            chat.putExtra("group_id", groupId).putExtra("KEY_IS_BROADCAST_GROUP", true);
        } else {
            // No group is stored here; only the name and the numbers go on in the intent.
            chat.putExtra("groupname", name).putStringArrayListExtra("selectednumbers", numbers);
        }
        startActivity(chat);
        // Finishing removes this screen, so back from the chat does not return to it.
        getActivity().finish();
    }
}
