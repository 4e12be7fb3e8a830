package messaging;

import android.content.Context;

import calls.IceSender;

/** Removed ICE candidates go to the peer on the same signalling path as new ones. */
public final class WebsocketBinaryMessageSender {
    public static void sendRemovedCandidates(Context context, String callId, String peerId, String json) {
        IceSender.send(context, "ICE_REMOVED", callId, peerId, json);
    }
}
