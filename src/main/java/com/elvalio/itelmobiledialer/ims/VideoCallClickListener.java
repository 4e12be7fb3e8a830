/*
 * Starts a video call to the open chat's number.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.util.IntentUtil;

/** Video-calls the chat partner. */
public final class VideoCallClickListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public VideoCallClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The number is the static MessageFragment.phoneNumber.
        IntentUtil.sendStartVideoCallIntent(fragment.getActivity(), MessageFragment.phoneNumber);
    }
}
