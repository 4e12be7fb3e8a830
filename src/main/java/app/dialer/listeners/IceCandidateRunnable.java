/*
 * Handles a locally gathered WebRTC ICE candidate by sending it at once through IceSender or
 * buffering it on the call activity. The choice depends on the static outgoing-call flag and the
 * SIP call state. A buffered candidate goes into both savedCandidates and pendingCandidates, and
 * IceConnectedRunnable later clears the pending list.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import org.webrtc.IceCandidate;

import timber.log.Timber;

import calls.IceSender;
import rtc.IceCandidateMapper;

public final class IceCandidateRunnable implements Runnable {
    public final CallFrameGUIActivityAppRTC activity;
    public final IceCandidate candidate;

    public IceCandidateRunnable(CallFrameGUIActivityAppRTC activity,
                                          IceCandidate candidate) {
        this.activity = activity;
        this.candidate = candidate;
    }

    @Override
    public final void run() {
        // Sends for an incoming call, or once an outgoing call has left INVITE, READY and
        // _180_RING; an outgoing call in _180_RING buffers, while the same call in _200_OK sends.
        if (!CallFrameGUIActivityAppRTC.isOutgoingCall || (SIPProvider.callState != CallState.INVITE
                && SIPProvider.callState != CallState.READY
                && SIPProvider.callState != CallState._180_RING)) {
            IceSender.sendIceCandidate(activity,
                    activity.callId, activity.peerId,
                    IceCandidateMapper.serialize(candidate));
            Timber.i("Sending ice candidate : " + candidate.toString());
        } else {
            activity.savedCandidates.add(IceCandidateMapper.serialize(candidate));
            activity.pendingCandidates.add(IceCandidateMapper.serialize(candidate));
            Timber.i("Saving ice candidate in local list: " + candidate.toString());
        }
    }
}
