/*
 * Runnable meant to be posted to a handler; NonceUploadCallback posts kind 0 on the main looper.
 * For any other kind it starts the answering side of an SDP exchange on a live
 * PeerConnectionClient.
 */
package app.fileupload;

import api.ResponseListener;

import rtc.PeerConnectionClient;

import timber.log.Timber;

/**
 * kind picks the action and target's type: 0 expects a ResponseListener, any other value an
 * PeerConnectionClient.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((ResponseListener) this.target).onError("Nonce cannot be parsed for some reason");
                return;
            default:
                PeerConnectionClient rtcCall = (PeerConnectionClient) this.target;
                // A connection that is gone or closing makes the task do nothing, so a task queued
                // before teardown has no effect.
                if (rtcCall.peerConnection != null && !rtcCall.closing) {
                    Timber.tag("apprtc").d("PC create ANSWER");
                    // This client is marked as the non-initiator before the answer is requested.
                    // The answer's outcome is delivered to sdpObserver.
                    rtcCall.isInitiator = false;
                    rtcCall.peerConnection.createAnswer(rtcCall.sdpObserver, rtcCall.sdpConstraints);
                    return;
                }
                return;
        }
    }
}
