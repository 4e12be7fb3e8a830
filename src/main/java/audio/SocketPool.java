/*
 * Keeps one TCP socket to the media address: resume opens it and starts a TcpReceiver on it, send
 * writes framed packets, and shutdown stops the receiver and drops the socket so the next resume
 * opens a fresh one. All three methods are synchronized, so a frame being written cannot
 * interleave with a socket swap.
 */
package audio;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * RTP over TCP to the media address: each packet framed as the receiver reads it, the header
 * bytes, a 2-byte big-endian length, then the payload. TcpReceiver reads the answers.
 */
public class SocketPool {
    public volatile boolean paused = true;
    public final SIPProvider provider;
    public Socket socket;
    public TcpReceiver receiver;

    public SocketPool(SIPProvider provider) {
        this.provider = provider;
    }

    public synchronized void resume() throws Exception {
        // An open socket is kept and only paused is cleared; the cast needs remoteAddress to be an
        // InetSocketAddress.
        if (socket == null || socket.isClosed()) {
            InetSocketAddress remote = (InetSocketAddress) provider.remoteAddress;
            socket = new Socket(remote.getAddress(), remote.getPort());
            receiver = new TcpReceiver(provider, MediaDataPlayer.getInstance(provider), provider.rtpSession, socket);
            receiver.waiting = false;
            receiver.start();
        }
        paused = false;
    }

    public synchronized void send(DatagramPacket packet) throws Exception {
        int header = SIPProvider.getConfig().getRtpHeaderLength();
        int length = packet.getLength() - header;
        OutputStream out = socket.getOutputStream();
        out.write(packet.getData(), packet.getOffset(), header);
        // Needs resume to have opened the socket first. If getRtpHeaderLength is 12, a 172-byte
        // packet has a 160-byte payload, sent as 0x00 0xA0.
        out.write(new byte[]{(byte) (length >> 8), (byte) length});
        out.write(packet.getData(), packet.getOffset() + header, length);
        out.flush();
    }

    public synchronized void shutdown() {
        paused = true;
        if (receiver != null) receiver.running = false;
        try {
            if (socket != null) socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        socket = null;
    }
}
