package app.fileupload;

import callbacks.ResponseListener;

import org.webrtc.IceCandidate;

import rtc.RtcCall;

/**
 * kind 0 delivers payload as a success string to a ResponseListener; any other value removes
 * payload's ICE candidates from an RtcCall.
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
                ((ResponseListener) this.target).onSuccess((String) this.payload);
                return;
            default:
                RtcCall rtcCall = (RtcCall) this.target;
                IceCandidate[] iceCandidateArr = (IceCandidate[]) this.payload;
                if (rtcCall.peerConnection != null && !rtcCall.closing) {
                    // Pending candidates are flushed first; nothing happens once the call is
                    // closing or has no peer connection.
                    rtcCall.flushPendingCandidates();
                    rtcCall.peerConnection.removeIceCandidates(iceCandidateArr);
                    return;
                }
                return;
        }
    }
}
