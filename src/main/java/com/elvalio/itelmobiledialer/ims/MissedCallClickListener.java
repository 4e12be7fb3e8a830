/*
 * On a tap, calls the open chat's number back: an audio call if the row's content contains
 * "audio", a video call otherwise.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;

/** A missed-call row calls back, with video for a missed video call. */
public final class MissedCallClickListener implements View.OnClickListener {
    private final String content;

    public MissedCallClickListener(MessageFragment.MessageListAdapter.CallViewHolder holder, String content) {
        // The holder is not kept; only the content decides the kind of call.
        this.content = content;
    }

    @Override
    public void onClick(View v) {
        if (content.contains("audio")) {
            // The number is MessageFragment's static phoneNumber, which belongs to the chat open
            // now and not to the row.
            IntentUtil.sendStartCallIntent(v.getContext(), MessageFragment.phoneNumber);
        } else {
            IntentUtil.sendStartVideoCallIntent(v.getContext(), MessageFragment.phoneNumber);
        }
    }
}
