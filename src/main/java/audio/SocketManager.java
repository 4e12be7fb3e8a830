package audio;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** The second RTP-over-TCP transport, used when alternateTcpMode is set; framed like SocketPool. */
public final class SocketManager extends SocketPool {
    public SocketManager(SIPProvider provider) {
        super(provider);
    }
}
