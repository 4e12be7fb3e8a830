/*
 * Loads the content of the first selected message into the chat input, with the cursor at its end,
 * after leaving selection.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import messaging.MessageEntry;
import messaging.MessageDatabase;

/** Puts the selected text into the input, to be changed and sent again. */
public final class EditActionListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public EditActionListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // With nothing selected the click does nothing, not even leaving selection mode.
        if (fragment.selectedIds.isEmpty()) return;
        MessageEntry entry = MessageDatabase.getInstance(fragment.getActivity()).getMessageDetails(fragment.selectedIds.get(0));
        // The entry is fetched first and selection is left next, so a missing entry or one with
        // null content still leaves selection but changes no text.
        fragment.onBackPressed();
        if (entry != null && entry.content != null) {
            fragment.messageInput.setText(entry.content);
            fragment.messageInput.setSelection(fragment.messageInput.length());
        }
    }
}
