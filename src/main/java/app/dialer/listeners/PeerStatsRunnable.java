/*
 * Writes a stats-ready warning to the log only while the call has not ended and ICE is connected;
 * otherwise it does nothing.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import timber.log.Timber;

public final class PeerStatsRunnable implements Runnable {
    public final CallFrameGUIActivityAppRTC activity;

    public PeerStatsRunnable(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.callEnded && (activity.iceConnected)) {
            Timber.w("onPeerConnectionStatsReady");
        }
    }
}
