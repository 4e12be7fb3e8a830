/*
 * Runs when ICE connects: it empties the pending candidate list, marks the activity connected,
 * sets the audio from the hold and mute flags and hides the contact image unless the SIP state is
 * _200_OK.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import timber.log.Timber;

public final class IceConnectedRunnable implements Runnable {
    public final CallFrameGUIActivityAppRTC activity;
    public final long delay;

    public IceConnectedRunnable(CallFrameGUIActivityAppRTC activity, long delay) {
        this.activity = activity;
        this.delay = delay;
    }

    @Override
    public final void run() {
        activity.pendingCandidates.clear();
        Timber.w("ICE Call connected, delay=" + delay + "ms");
        activity.iceConnected = true;
        // Audio is turned on only when neither hold nor mute is active; either flag alone leaves
        // it off.
        if (!activity.holdActive) {
            if (!activity.muteActive) {
                activity.setAudioEnabled(true);
            } else {
                activity.setAudioEnabled(false);
            }
        } else {
            activity.setAudioEnabled(false);
        }
        if (SIPProvider.callState != CallState._200_OK) {
            activity.contactImage.setVisibility(View.GONE);
        }
    }
}
