/*
 * Sizes per-slot socket, receiver and activity arrays from the configured social-media socket
 * count and starts one paused UdpReceiver per slot, all feeding the shared MediaDataPlayer and the
 * provider's RtpSession.
 */
package audio;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramSocket;

public final class SocialBypassManager {

    public SIPProvider sipProvider = null;
    public MediaDataPlayer audioPlayer;
    public DatagramSocket[] sockets = null;
    public UdpReceiver[] receivers = null;
    public boolean[] receiverActive = null;
    public int socketCount;
    public int socketIndex, socketOffset;
    public int bypassIndex = 0;
    public DatagramSocket s;

    public SocialBypassManager(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
        socketCount = SIPProvider.getConfig().socialMediaSocketCount;
        // Clamped to 2..25: a configured 0 gives 2 slots, 40 gives 25.
        if (socketCount < 2) socketCount = 2;
        if (socketCount > 25) socketCount = 25;
        sockets = new DatagramSocket[socketCount];
        receivers = new UdpReceiver[socketCount];
        receiverActive = new boolean[socketCount];
        audioPlayer = MediaDataPlayer.getInstance(this.sipProvider);
        for (int i = 0; i < socketCount; i++) {
            receiverActive[i] = false;
            // socketIndex is still 0 and the array is new, so each receiver starts with a null
            // socket and idles paused.
            receivers[i] = new UdpReceiver(this.sipProvider, audioPlayer, this.sipProvider.rtpSession, sockets[socketIndex]);
            receivers[i].start();

        }
        socketIndex = 0;
        socketOffset = 0;
    }


}
