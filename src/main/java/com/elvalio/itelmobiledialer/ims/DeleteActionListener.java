/*
 * Deletes every message whose caller id is in the fragment's selectedIds, then leaves selection
 * through onBackPressed.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import messaging.MessageDatabase;

/** Deletes the selected messages from the chat. */
public final class DeleteActionListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public DeleteActionListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        MessageDatabase db = MessageDatabase.getInstance(fragment.getActivity());
        // One database call per selected id; an empty selection deletes nothing.
        for (String callerId : fragment.selectedIds) {
            db.deleteMessagesByCallerId(callerId);
        }
        fragment.onBackPressed();
    }
}
