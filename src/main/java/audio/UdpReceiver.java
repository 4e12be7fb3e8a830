/*
 * Receives UDP datagrams on its own thread and hands each to RtpSession.handleIncomingPacket. It
 * starts paused; resume supplies the socket, clears paused and notifies the thread parked in run,
 * and stopPlayback pauses it again. closeReceiver ends the loop by clearing running and
 * interrupting any wait.
 */
package audio;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import timber.log.Timber;

public final class UdpReceiver extends Thread {

    public DatagramSocket socket;
    public SIPProvider sipProvider;
    public MediaDataPlayer audioPlayer;
    public volatile boolean running;
    public volatile boolean paused;
    public RtpSession rtpSession;
    /**
     * Datagrams handed on since the last resume, used only in log messages.
     */
    public int packetCount = 0;

    public UdpReceiver(SIPProvider sipProvider, MediaDataPlayer mediaDataPlayer, RtpSession rtpSession, DatagramSocket socket) {
        super("ReceiverThread");
        this.socket = socket;
        this.sipProvider = sipProvider;
        audioPlayer = mediaDataPlayer;
        this.rtpSession = rtpSession;
        running = true;
        paused = true;
        Timber.d("Receiver created");
    }

    public final void resume(DatagramSocket socket) {

        Timber.i("resumeReceiving");
        paused = false;
        this.socket = socket;

        synchronized (this) {
            notify();
        }
        packetCount = 0;
    }

    public final void closeReceiver() {
        Timber.d("Requested for closing..");
        // Cleared before interrupting, so the thread finds running false when it wakes or its
        // receive fails.
        running = false;
        interrupt();
        if (socket != null) {
            socket.disconnect();
        }
    }

    @Override
    public final void run() {
        running = true;
        byte[] buffer = new byte[1600];
        DatagramPacket packet = new DatagramPacket(buffer, 1600);
        Timber.i("Receiver started : " + this.getName());
        while (running) {
            if (sipProvider.playRbt) {
                Timber.i("Play RBT");
                audioPlayer.playBufferedFrame();
                continue;
            }
            // The flag is read outside the lock; resume clears it and notifies under this object's
            // lock.
            if (paused) {
                synchronized (this) {
                    try {
                        Timber.i("Going to wait");
                        wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Timber.e("Receiver crashed while resuming: " + e.getMessage());
                    }
                    Timber.i("Receiver resumed");
                    if (sipProvider.playRbt) continue;
                }
            }
            try {
                // setData restores the full 1600-byte length that the previous receive shrank to
                // the datagram size.
                packet.setData(buffer);
                if (socket != null) {
                    socket.receive(packet);
                    Timber.i("receiving data Length: " + packet.getLength() + " to local port: " + socket.getLocalPort() + " from: " + packet.getSocketAddress());
                    packetCount++;
                    rtpSession.handleIncomingPacket(packet);
                }

            } catch (Exception e) {
                // While running, receive failures are logged and retried; after closeReceiver they
                // end the thread.
                if (running) {
                    Timber.e("ReceivedPacket: " + packetCount + " Exception reading data: " + e.getMessage() + " Port was: " + socket.getLocalPort());
                } else {
                    break;
                }
            }
        }
    }
}
