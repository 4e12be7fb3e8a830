/*
 * Handles the chat's attach button by closing the soft keyboard and then letting the fragment show
 * or hide its options strip.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The attach button shows or hides the more-options strip. */
public final class AttachClickListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public AttachClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is closed on every press, whether the strip is about to open or close.
        fragment.inputMethodManager.hideSoftInputFromWindow(fragment.messageInput.getWindowToken(), 0);
        fragment.toggleMoreOptions();
    }
}
