package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Ends the swap to the action toolbar: hides the faded normal and search toolbars. */
public final class ToolbarResetRunnable implements Runnable {
    private final MessageFragment fragment;

    public ToolbarResetRunnable(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.normalToolbar.setVisibility(View.GONE);
        fragment.searchToolbar.setVisibility(View.GONE);
    }
}
