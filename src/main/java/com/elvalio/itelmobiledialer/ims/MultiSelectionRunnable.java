/*
 * Hides the fragment's info, edit and report buttons, the state used when several rows are
 * selected.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Several rows selected: no info, edit or report. */
public final class MultiSelectionRunnable implements Runnable {
    private final MessageFragment fragment;

    public MultiSelectionRunnable(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.infoButton.setVisibility(View.GONE);
        fragment.editButton.setVisibility(View.GONE);
        fragment.reportButton.setVisibility(View.GONE);
    }
}
