/*
 * A one-shot three-second timer. Only its end does anything: it hides the typing line and brings
 * back the last-online line.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.CountDownTimer;
import android.view.View;

import com.elvalio.itelmobiledialer.util.IMSNetworkUtil;

/** Hides "typing" 3 s after the last typing notice and shows the last-online line again. */
public final class TypingStatusTimer extends CountDownTimer {
    private final MessageFragment fragment;

    public TypingStatusTimer(MessageFragment fragment) {
        // 3000 ms in total, with a tick each second that is ignored.
        super(3000L, 1000L);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {
        fragment.typingStatusView.setVisibility(View.GONE);
        // The last-online line comes back only when the number supports presence. Otherwise both
        // lines stay hidden.
        if (IMSNetworkUtil.isPresenceSupported(MessageFragment.phoneNumber)) {
            fragment.lastOnlineView.setVisibility(View.VISIBLE);
        }
    }
}
