/*
 * Opens the receiver's UDP socket on the first port that binds, counting up from a random base of
 * 30000 plus a value mod 1000. It then starts the keep-alive sender and schedules a 5-second stop
 * timer. Last, it launches the PacketReceiver thread that writes into the receiver's file.
 */
package app.filetransfer;

import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.net.DatagramSocket;
import java.util.Timer;

import timber.log.Timber;

public final class SocketStarter implements Runnable {

    public final FileReceiver receiver;

    public SocketStarter(FileReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        try {
            Timber.d("Creating and connecting socket");

            receiver.socket = null;

            final int portNumber = (NetworkUtil.getRandomNumber() % 1000) + 30000;

            // try consecutive ports until one can be bound
            for (int i = 0; receiver.socket == null; i++) {
                try {
                    receiver.socket = new DatagramSocket(portNumber + i);
                    // The 1-second timeout lets the receive loop count silent seconds toward its
                    // limit and resend the handshake.
                    receiver.socket.setSoTimeout(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Timber.i("Socket Created at : " + receiver.socket.getLocalSocketAddress().toString());
            // running must be true before the keep-alive thread starts, or its loop exits at once.
            receiver.running = true;
            receiver.keepAliveThread.start();

            receiver.timer = new Timer();
            // After 5 seconds the handshake repeats stop even if no datagram has arrived.
            receiver.timer.schedule(new StopTimerTask(receiver), 5000);
            receiver.receiverThread = new Thread(receiver.new PacketReceiver(receiver.file));
            receiver.receiverThread.start();

        } catch (Exception e) {
            Timber.e("Socket exeption inside Start receiving function");
            e.printStackTrace();
        }
    }
}
