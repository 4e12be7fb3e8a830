/*
 * Reads length-framed RTP packets from a TCP stream on its own thread and hands each to
 * RtpSession.handleIncomingPacket. A frame is the configured header, a two-byte big-endian payload
 * length, then the payload, rebuilt in one 1600-byte buffer. While playRbt is set the loop only
 * plays ring-back frames; while waiting is set it parks on its own monitor until notified.
 */
package audio;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.EOFException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TcpReceiver extends Thread {

    public Socket socket;
    public SIPProvider sipProvider;
    public MediaDataPlayer audioPlayer;
    public volatile boolean running;
    public volatile boolean waiting;
    public RtpSession rtpSession;

    /**
     * Shared across instances only to number thread names.
     */
    public static int threadCount = 0;

    public TcpReceiver(SIPProvider provider, MediaDataPlayer mediaDataPlayer, RtpSession session, Socket sock) {
        super("ReceiverThreadTCP " + (++threadCount));
        socket = sock;
        sipProvider = provider;
        audioPlayer = mediaDataPlayer;
        rtpSession = session;
        running = true;
        waiting = true;
    }

    @Override
    public final void run() {
        running = true;
        byte[] buffer = new byte[1600];
        DatagramPacket packet = new DatagramPacket(buffer, 1600);

        while (running) {
            // Keeps calling playBufferedFrame without reading the socket for as long as ring-back
            // is requested.
            if (sipProvider.playRbt) {
                audioPlayer.playBufferedFrame();
                continue;
            }
            if (!waiting) {
            } else {
                // After a notify, sleeps 10 ms while still holding this object's lock before
                // reading.
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (sipProvider.playRbt)
                        continue;
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                if (socket != null && !socket.isClosed()) {
                    int readRtpHeader = 0;
                    // Loops because a stream read may return fewer bytes than asked; -1 closes the
                    // socket and throws EOFException, which the generic handler logs while the
                    // loop keeps running.
                    while (readRtpHeader < SIPProvider.getConfig().getRtpHeaderLength()) {
                        int headerRead = socket.getInputStream().read(buffer, readRtpHeader, SIPProvider.getConfig().getRtpHeaderLength() - readRtpHeader);
                        if (headerRead < 0) {
                            socket.close();
                            throw new EOFException();
                        }
                        readRtpHeader += headerRead;
                    }

                    // Two-byte big-endian payload length follows the header
                    byte[] lengthBytes = new byte[2];
                    socket.getInputStream().read(lengthBytes, 0, 2);
                    // Example: bytes 0x00 0xA0 give 160, so with a 12-byte header the packet
                    // passed on is 172 bytes.
                    int lengthOfBytes = ((lengthBytes[0] & 0xff) << 8) | (lengthBytes[1] & 0xff);
                    if (lengthOfBytes > 1600 - readRtpHeader) continue;

                    int nowRead = 0;
                    for (int i = 0; i < lengthOfBytes; i += nowRead) {
                        // Payload lands right after the header, and readRtpHeader grows into the
                        // total length.
                        nowRead = socket.getInputStream().read(buffer, readRtpHeader, lengthOfBytes - i);
                        if (nowRead < 0) {
                            socket.close();
                            throw new EOFException();
                        }
                        readRtpHeader += nowRead;
                    }

                    packet.setData(buffer);
                    packet.setLength(readRtpHeader);

                    rtpSession.handleIncomingPacket(packet);

                } else {
                    timber.log.Timber.e("Socket is null or closed waiting 5 ms");
                    Thread.sleep(5);
                }
            } catch (SocketTimeoutException s) {
                if (running) {}
            } catch (ArrayIndexOutOfBoundsException ae) {
                // An index overflow parks the thread on its next pass by setting waiting.
                if (running) {
                    waiting = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (running) {}
                else {
                    break;
                }
            }
        }
    }
}
