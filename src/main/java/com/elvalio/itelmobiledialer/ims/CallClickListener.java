/*
 * Starts a call to MessageFragment's phoneNumber through IntentUtil.sendStartCallIntent.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;

/** Calls the chat partner. */
public final class CallClickListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public CallClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // phoneNumber is a static field read at click time, so all MessageFragment instances share
        // one number.
        IntentUtil.sendStartCallIntent(fragment.getActivity(), MessageFragment.phoneNumber);
    }
}
