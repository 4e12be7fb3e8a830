package calls;

import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.service.DialerService;

import broadcast.LocalBroadcaster;

/** Hands the WebRTC call signalling (ICE candidates, video status) to DialerService, which sends it to the peer through the switch. */
public final class IceSender {
    public static void sendIceCandidate(Context context, String callId, String peerId, String json) {
        send(context, "ICE_CANDIDATE", callId, peerId, json);
    }

    public static void send(Context context, String kind, String callId, String peerId, String data) {
        LocalBroadcaster.getInstance(context).sendBroadcast(new Intent(DialerService.GUI_ACTION)
                .putExtra("rtcsignal", new String[]{kind, callId, peerId, data}));
    }
}
