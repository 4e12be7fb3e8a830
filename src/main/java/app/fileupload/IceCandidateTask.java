/*
 * Runnable whose payload type depends on kind: a String for kind 0 and an IceCandidate array for
 * any other value. A mismatched target or payload fails with ClassCastException when run.
 */
package app.fileupload;

import api.ResponseListener;

import org.webrtc.IceCandidate;

import rtc.PeerConnectionClient;

/**
 * kind 0 delivers payload as a success string to a ResponseListener; any other value removes
 * payload's ICE candidates from a PeerConnectionClient.
 */
public final class IceCandidateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public IceCandidateTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ResponseListener) this.target).onResponse((String) this.payload);
                return;
            default:
                PeerConnectionClient rtcCall = (PeerConnectionClient) this.target;
                IceCandidate[] iceCandidateArr = (IceCandidate[]) this.payload;
                // Once the connection is null or closing, the candidates are ignored.
                if (rtcCall.peerConnection != null && !rtcCall.closing) {
                    // The client's pending candidates are flushed first, and only then are the
                    // given candidates removed from the live connection.
                    rtcCall.flushPendingCandidates();
                    rtcCall.peerConnection.removeIceCandidates(iceCandidateArr);
                    return;
                }
                return;
        }
    }
}
