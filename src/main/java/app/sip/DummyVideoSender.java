/*
 * Sends fifteen UDP packets of varying length to the video socket address held in SIPProvider, one
 * every 150 ms, and logs each send. Each payload starts with its own loop index. When the socket
 * is missing or closed the send is skipped, but the 150 ms pacing still runs.
 */
package app.sip;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.net.DatagramPacket;

import timber.log.Timber;

public final class DummyVideoSender implements Runnable {

    @Override
    public final void run() {
        for (int i = 0; i < 15; i++) {
            String str = "DUMMY-VIDEO-" + i + "-54686520636f6e74726f6c7320617474726962757465206164647320766964656f20636f6e74726f6c739080987776874r2342342353425239083094520938409283094821074398236478963956798230948209384092c206c696656f3e20656c656d656e742e";

            byte[] data = str.getBytes();
            // For a non-negative random value the length lies between 30 and data.length - 11, so
            // each packet carries only a prefix of the bytes.
            int dataLength = com.elvalio.itelmobiledialer.util.DialerUtils.randomInt() % (data.length - 40) + 30;

            DatagramPacket datagramPacket = new DatagramPacket(data, dataLength);
            datagramPacket.setSocketAddress(SIPProvider.videoSocketAddress);

            try {
                if (SIPProvider.videoSocket != null && (!SIPProvider.videoSocket.isClosed())) {
                    SIPProvider.videoSocket.send(datagramPacket);
                    Timber.i("Sending dummy video data to create video channel. dataLength: " + dataLength);
                }
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
