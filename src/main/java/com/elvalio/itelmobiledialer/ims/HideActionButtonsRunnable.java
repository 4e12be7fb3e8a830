package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** Ends the fade of info and edit: hides them. */
public final class HideActionButtonsRunnable implements Runnable {
    private final MessageFragment fragment;

    public HideActionButtonsRunnable(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.infoButton.setVisibility(View.GONE);
        fragment.editButton.setVisibility(View.GONE);
    }
}
