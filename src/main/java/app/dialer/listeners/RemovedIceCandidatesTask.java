/*
 * Runnable that reports removed ICE candidates. IceCandidateMapper turns the candidate array into
 * one string. While buffering is on and the SIP call state is INVITE or READY, that string is
 * added to both pending candidate lists on the call screen. Otherwise it is sent at once over the
 * websocket with the call and peer ids.
 */
package app.dialer.listeners;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import java.util.Arrays;

import messaging.WebsocketBinaryMessageSender;

import org.webrtc.IceCandidate;

import rtc.IceCandidateMapper;

import timber.log.Timber;

public final class RemovedIceCandidatesTask
        implements Runnable {

    public final CallFrameGUIActivityAppRTC callFrame;
    public final IceCandidate[] candidates;

    public RemovedIceCandidatesTask(CallFrameGUIActivityAppRTC callFrame, IceCandidate[] candidates) {
        this.callFrame = callFrame;
        this.candidates = candidates;
    }

    @Override
    public final void run() {
        Timber.w("onIceCandidatesRemoved removed candidates: " + Arrays.toString(candidates));

        // The choice rests on the global call state, so the same call may buffer or send depending
        // on when the removal happens.
        if (CallFrameGUIActivityAppRTC.bufferIceCandidates &&
                (SIPProvider.callState == CallState.INVITE || SIPProvider.callState == CallState.READY)) {
            // pendingCandidates and pendingCandidatesBackup each receive their own copy of the
            // same string.
            callFrame.pendingCandidates.add(IceCandidateMapper.candidatesToString(candidates));
            callFrame.pendingCandidatesBackup.add(IceCandidateMapper.candidatesToString(candidates));
        } else {
            WebsocketBinaryMessageSender.sendRemovedCandidates(callFrame, callFrame.callId, callFrame.peerId, IceCandidateMapper.candidatesToString(candidates));
            // The logged size is the string length plus 8; for example, a 120-character string is
            // logged as 128.
            Timber.w("Sending ice candidate for removing: size: " + (IceCandidateMapper.candidatesToString(candidates).length() + 8) + " Data: " + IceCandidateMapper.candidatesToString(candidates));
        }
    }
}
