/*
 * Handles an ICE disconnect by clearing the activity's iceConnected flag, which stops
 * PeerStatsRunnable from logging, and writing a fixed poor-connection message to the error log.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import timber.log.Timber;

public final class IceDisconnectedRunnable implements Runnable {
    public final CallFrameGUIActivityAppRTC activity;

    public IceDisconnectedRunnable(CallFrameGUIActivityAppRTC activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Timber.w("ICE disconnected");
        activity.iceConnected = false;

        String message = "Poor internet connection";
        Timber.e("message : " + message);
    }
}
