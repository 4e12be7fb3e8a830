/*
 * Sets the chat's action buttons for one selected incoming message: info and edit are hidden and
 * report is shown.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** One incoming row selected: report instead of info and edit. */
public final class IncomingSelectionRunnable implements Runnable {
    private final MessageFragment fragment;

    public IncomingSelectionRunnable(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.infoButton.setVisibility(View.GONE);
        fragment.editButton.setVisibility(View.GONE);
        // Report stands in for info and edit for a received message.
        fragment.reportButton.setVisibility(View.VISIBLE);
    }
}
