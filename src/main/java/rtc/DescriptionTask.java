package rtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/** kind 0 sets the remote description, any other value adds a remote ICE candidate (queued until the description is set). */
public final class DescriptionTask implements Runnable {
    public final PeerConnectionClient client;
    public final Object payload;
    public final int kind;

    public DescriptionTask(PeerConnectionClient client, Object payload, int kind) {
        this.client = client;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (client.peerConnection == null || client.closing) return;
        if (kind == 0) {
            client.peerConnection.setRemoteDescription(client.sdpObserver, (SessionDescription) payload);
        } else if (client.queuedRemoteCandidates != null) {
            client.queuedRemoteCandidates.add((IceCandidate) payload);
        } else {
            client.peerConnection.addIceCandidate((IceCandidate) payload);
        }
    }
}
