// Plain stand-in for org.webrtc (the served AAR's native libraries do not load on the JVM): only the members the app calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Keeps the descriptions and remote candidates it is given; answers with an empty SDP. */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnectionChange(IceConnectionState state);
    }

    public final Observer observer;
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Succeeds at once, on the caller's thread, even without a remote offer; the real call is
        // asynchronous and fails then.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "v=0\r\n"));
    }

    /**
     * The local description is ignored.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        sdpObserver.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return remoteCandidates.removeAll(Arrays.asList(candidates));
    }

    public void dispose() {
    }
}
