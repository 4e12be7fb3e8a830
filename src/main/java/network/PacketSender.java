package network;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;

/**
 * Sends the app's binary packets to the switch over the signalling socket of the running
 * SIPProvider (set by DialerService when signalling starts).
 */
public final class PacketSender {

    private static final PacketSender instance = new PacketSender();
    public SIPProvider provider;

    public static PacketSender getInstance() {
        return instance;
    }

    /** Sends the first length bytes of data, off the calling thread. */
    public void send(byte[] data, int length) {
        SIPProvider sipProvider = provider;
        if (sipProvider != null) {
            new Thread(() -> sipProvider.sendPacket(new DatagramPacket(data, length, sipProvider.serverAddress))).start();
        }
    }
}
