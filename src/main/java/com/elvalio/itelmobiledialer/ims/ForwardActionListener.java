/*
 * Starts MessageActivity with the selected messages' text in KEY_FORWARD_TEXT after leaving
 * selection; CopyActionListener uses the selectedText helper too.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import messaging.MessageDatabase;
import messaging.MessageEntry;

/** Opens a new message with the selected texts, to be sent to another chat. */
public final class ForwardActionListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public ForwardActionListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    /** The selected messages' contents, a line each. */
    static String selectedText(MessageFragment fragment) {
        StringBuilder text = new StringBuilder();
        for (String callerId : fragment.selectedIds) {
            MessageEntry entry = MessageDatabase.getInstance(fragment.getActivity()).getMessageDetails(callerId);
            // Missing entries and null contents are skipped, and a newline goes only between kept
            // texts. For example, contents A, null and B give "A\nB" with no leading or trailing
            // newline.
            if (entry != null && entry.content != null) text.append(text.length() > 0 ? "\n" : "").append(entry.content);
        }
        return text.toString();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), MessageActivity.class);
        // The text is built before onBackPressed runs, from selectedIds as they stand at the
        // click.
        intent.putExtra("KEY_FORWARD_TEXT", selectedText(fragment));
        fragment.onBackPressed();
        fragment.startActivity(intent);
    }
}
