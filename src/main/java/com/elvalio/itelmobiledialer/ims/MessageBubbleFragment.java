/*
 * Shows, as plain text, the content of the message whose caller id is given in the KEY_CALL_ID
 * argument, looked up in MessageDatabase.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import messaging.MessageDatabase;
import messaging.MessageEntry;

/** The message that a status screen is about (argument KEY_CALL_ID), shown as its text. */
public class MessageBubbleFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView bubble = new TextView(getContext());
        // The arguments must be set with KEY_CALL_ID before the view is created.
        MessageEntry entry = MessageDatabase.getInstance(getContext()).getMessageByCallerId(getArguments().getString("KEY_CALL_ID"));
        // An unknown id leaves the view empty instead of failing.
        if (entry != null) bubble.setText(entry.content);
        return bubble;
    }
}
