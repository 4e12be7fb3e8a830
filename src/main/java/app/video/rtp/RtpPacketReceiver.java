/*
 * Runs a blocking receive loop: each datagram from the video socket is read into the one shared
 * buffer, its header fields are copied into the public fields, and handlePacket runs before the
 * next receive overwrites the buffer. Clearing running or closing the socket ends the loop.
 */
package app.video.rtp;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import timber.log.Timber;

/**
 * Receives the video RTP packets on SIPProvider.videoSocket and hands each to handlePacket with its
 * header read: packetLength, sequenceNumber, timestamp and the marker.
 */
public abstract class RtpPacketReceiver implements Runnable {
    public VideoPlayer videoPlayer;
    public volatile boolean running;
    public int packetLength;
    public int sequenceNumber;
    public long timestamp;
    public final byte[] buffer = new byte[2048];

    public abstract void handlePacket(byte[] payload);

    public boolean isMarkerSet() {
        return (buffer[1] & 0x80) != 0;
    }

    public void startPlayer() {
        videoPlayer.start();
    }

    @Override
    public void run() {
        running = true;
        DatagramSocket socket = SIPProvider.videoSocket;
        while (running && socket != null && !socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                packetLength = packet.getLength();
                // Twelve bytes is the fixed RTP header, and the top two bits of byte 0 must hold
                // version 2.
                if (packetLength < 12 || (buffer[0] & 0xC0) != 0x80) continue; // not RTP (e.g. DUMMY-VIDEO)
                sequenceNumber = (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;
                // Big-endian unsigned 32 bits; the 0xFFL keeps bit 31 from turning the result
                // negative, so bytes FF 00 00 01 give 4278190081.
                timestamp = ((buffer[4] & 0xFFL) << 24) | (buffer[5] & 0xFF) << 16 | (buffer[6] & 0xFF) << 8 | buffer[7] & 0xFF;
                handlePacket(buffer);
            } catch (Exception e) {
                if (running) Timber.e(e, "video receive");
            }
        }
    }
}
