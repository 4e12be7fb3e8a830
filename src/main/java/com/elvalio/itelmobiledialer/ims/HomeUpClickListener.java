/*
 * Turns a click on the up arrow into a back press on the fragment's activity.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** The up arrow acts as back. */
public final class HomeUpClickListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public HomeUpClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Needs the fragment still attached, since getActivity() is null once it is detached.
        fragment.getActivity().onBackPressed();
    }
}
