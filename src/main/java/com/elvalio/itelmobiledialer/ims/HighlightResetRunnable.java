/*
 * Sets the fragment's highlightPosition to -1 and rebinds every message row, so no row keeps the
 * highlight.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Ends the one-second highlight of a quoted message. */
public final class HighlightResetRunnable implements Runnable {
    private final MessageFragment.MessageListAdapter.MessageViewHolder holder;

    public HighlightResetRunnable(MessageFragment.MessageListAdapter.MessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.fragment.highlightPosition = -1;
        holder.fragment.messageAdapter.notifyDataSetChanged();
    }
}
