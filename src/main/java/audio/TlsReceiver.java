/*
 * Receives RTP packets as TLS records on its own thread and hands each to
 * RtpSession.handleIncomingPacket, with the same ring-back and wait/notify gating as the other
 * receivers. The constructor sets a timeout of 5000 on the socket; a timeout is printed and the
 * loop continues while running.
 */
package audio;

import app.tls2.TlsHandshakeSocket;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

public final class TlsReceiver extends Thread {

    public TlsHandshakeSocket secureSocket;
    public SIPProvider sipProvider;
    public MediaDataPlayer audioPlayer;
    public volatile boolean running;
    public volatile boolean waiting;
    public RtpSession rtpSession;
    public static int threadCount = 0;

    public TlsReceiver(SIPProvider provider, MediaDataPlayer mediaDataPlayer, RtpSession session, TlsHandshakeSocket sock) {
        super("ReceiverThreadTLS_" + (++threadCount));
        secureSocket = sock;
        if (sock != null) {
            try {
                sock.setTimeout(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
            if (sipProvider.playRbt) {
                audioPlayer.playBufferedFrame();
                continue;
            }
            if (!waiting) {
            } else {
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (sipProvider.playRbt) {
                    continue;
                }
            }
            try {
                if (secureSocket != null) {
                    // readRecord fills buffer and returns the record length; records over 1600
                    // bytes are skipped.
                    int length = secureSocket.readRecord(buffer);
                    if (length > 1600)
                        continue;

                    packet.setData(buffer);
                    packet.setLength(length);

                    rtpSession.handleIncomingPacket(packet);

                } else {
                    // With no socket it sleeps 5 ms and sets waiting, so the next pass parks until
                    // notified.
                    timber.log.Timber.e("Socket is null or closed waiting 5 ms");
                    try {
                        Thread.sleep(5);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    waiting = true;
                }
            } catch (SocketTimeoutException s) {
                s.printStackTrace();
                if (!running)
                    break;
            } catch (Exception e) {
                // Any other failure while running closes the socket and parks the thread; once
                // running is false the loop exits.
                e.printStackTrace();
                if (running) {
                    try {
                        secureSocket.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    waiting = true;
                } else
                    break;
            }
        }
    }
}
