/*
 * Runnable that hands a remote ICE candidate to the peer connection. It reads the call screen's
 * PeerConnectionClient and, if one exists, queues a DescriptionTask carrying the candidate on the
 * client's shared executor.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;

import rtc.DescriptionTask;

import org.webrtc.IceCandidate;

import rtc.PeerConnectionClient;

import timber.log.Timber;

public final class RemoteIceCandidateTask
        implements Runnable {
    public final CallFrameGUIActivityAppRTC callFrame;
    public final IceCandidate candidate;

    public RemoteIceCandidateTask(CallFrameGUIActivityAppRTC callFrame, IceCandidate candidate) {
        this.callFrame = callFrame;
        this.candidate = candidate;
    }

    @Override
    public final void run() {
        PeerConnectionClient client = callFrame.peerConnectionClient;
        // A candidate that arrives before the client exists is logged and dropped, not kept for
        // later.
        if (client == null) {
            Timber.e("Received ICE candidate for a non-initialized peer connection.");
            return;
        }
        // The 2 selects the DescriptionTask mode; RemoteSessionDescriptionTask passes 0 for a
        // session description.
        PeerConnectionClient.executor.execute(new DescriptionTask(client, candidate, 2));
    }
}
